/*
 * Extension properties on a View that search its own subtree by id, for use on the tag list
 * dialog's inflated root. Each read repeats the lookup.
 */
package kotlinx.android.synthetic.main.fragment_tag_list_dialog.view

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rennonor.SchoolDiary.R

val View.noDataText: TextView get() = findViewById(R.id.noDataText)
val View.list: RecyclerView get() = findViewById(R.id.list)
val View.newTagButton: Button get() = findViewById(R.id.newTagButton)
val View.applyButton: Button get() = findViewById(R.id.applyButton)
