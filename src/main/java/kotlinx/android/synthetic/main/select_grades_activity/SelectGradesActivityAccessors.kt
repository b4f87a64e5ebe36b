/*
 * Typed by-id accessors for the grade selection screen on any Activity; every read runs
 * findViewById again.
 */
package kotlinx.android.synthetic.main.select_grades_activity

import android.app.Activity
import android.widget.CheckBox
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.rennonor.SchoolDiary.R

val Activity.searchBar: EditText get() = findViewById(R.id.searchBar)
val Activity.selectAllCheckBox: CheckBox get() = findViewById(R.id.selectAllCheckBox)
val Activity.recyclerViewList: RecyclerView get() = findViewById(R.id.recyclerViewList)
