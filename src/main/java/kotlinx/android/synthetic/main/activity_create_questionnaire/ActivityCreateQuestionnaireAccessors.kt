/*
 * Extension properties giving an Activity typed access to the questionnaire editor's views by id.
 * Every read is a fresh findViewById, and the property type is the cast, so each id must map to a
 * view of that class. Names such as toolbar, progressView and recyclerView are declared in other
 * accessor packages too, so a file can import only one of each unless it uses an alias.
 */
package kotlinx.android.synthetic.main.activity_create_questionnaire

import android.app.Activity
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.rennonor.SchoolDiary.R
import com.rey.material.widget.ProgressView

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
/**
 * ProgressView comes from the rey material library, not from the platform widgets.
 */
val Activity.progressView: ProgressView get() = findViewById(R.id.progressView)
val Activity.questionnaireTitle: TextView get() = findViewById(R.id.questionnaireTitle)
val Activity.validTillText: TextView get() = findViewById(R.id.validTillText)
val Activity.validTill: TextView get() = findViewById(R.id.validTill)
val Activity.maxAnsTime: TextView get() = findViewById(R.id.maxAnsTime)
val Activity.submitOnlyOnce: CheckBox get() = findViewById(R.id.submitOnlyOnce)
val Activity.buttonSelectedGrades: Button get() = findViewById(R.id.buttonSelectedGrades)
val Activity.questionsText: TextView get() = findViewById(R.id.questionsText)
val Activity.noQuestionText: TextView get() = findViewById(R.id.noQuestionText)
val Activity.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
val Activity.textViewMcq: TextView get() = findViewById(R.id.textViewMcq)
val Activity.fabMcq: FloatingActionButton get() = findViewById(R.id.fabMcq)
val Activity.textViewMedia: TextView get() = findViewById(R.id.textViewMedia)
val Activity.fabAttachMedia: FloatingActionButton get() = findViewById(R.id.fabAttachMedia)
val Activity.tvText: TextView get() = findViewById(R.id.tvText)
val Activity.fabText: FloatingActionButton get() = findViewById(R.id.fabText)
/**
 * All three FloatingActionButton lookups and createQuestion search the same activity content, just
 * like the text labels beside them.
 */
val Activity.createQuestion: FloatingActionButton get() = findViewById(R.id.createQuestion)
