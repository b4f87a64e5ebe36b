/*
 * Finds the tag list item's CheckBox inside a row view on each read.
 */
package kotlinx.android.synthetic.main.fragment_tag_list_dialog_item.view

import android.view.View
import android.widget.CheckBox
import com.rennonor.SchoolDiary.R

val View.checkBox: CheckBox get() = findViewById(R.id.checkBox)
