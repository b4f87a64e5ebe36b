/*
 * Looks up the activities list screen's RecyclerView by id each time recyclerView is read.
 */
package kotlinx.android.synthetic.main.daycare_activities_list_activity

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.rennonor.SchoolDiary.R

val Activity.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
