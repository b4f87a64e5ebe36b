/*
 * Typed by-id accessors for the store search screen's views on any Activity; findViewById runs
 * again on every read. toolbar, progressView and recyclerView repeat in other accessor packages,
 * so a file can import only one package's version of each.
 */
package kotlinx.android.synthetic.main.activity_new_store

import android.app.Activity
import android.widget.AutoCompleteTextView
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.rennonor.SchoolDiary.R
import com.rey.material.widget.ProgressView

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.categorySpinner: Spinner get() = findViewById(R.id.categorySpinner)
val Activity.autoCompleteText: AutoCompleteTextView get() = findViewById(R.id.autoCompleteText)
val Activity.btnSearch: ImageView get() = findViewById(R.id.btnSearch)
val Activity.progressView: ProgressView get() = findViewById(R.id.progressView)
val Activity.txtNoData: TextView get() = findViewById(R.id.txtNoData)
val Activity.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
