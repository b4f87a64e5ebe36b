/*
 * Typed findViewById accessors on Activity for the question details screen. Each read repeats the
 * lookup, and the declared type is the cast applied to the view found.
 */
package kotlinx.android.synthetic.main.activity_question_details

import android.app.Activity
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rennonor.SchoolDiary.R

val Activity.questionTitle: TextView get() = findViewById(R.id.questionTitle)
val Activity.questionText: TextView get() = findViewById(R.id.questionText)
val Activity.questionTypeText: TextView get() = findViewById(R.id.questionTypeText)
val Activity.totalMarks: TextView get() = findViewById(R.id.totalMarks)
val Activity.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
