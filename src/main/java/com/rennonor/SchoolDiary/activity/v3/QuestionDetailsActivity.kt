/*
 * Shows one question passed in the launching intent: its text, a label for its answer type, its
 * marks and, for choice questions, a numbered option list drawn by QuestionDetailsAdapter. All of
 * the work happens in onCreate. It needs the "question" extra to hold a serializable Question, and
 * the "isText" and "isAttachment" flags decide whether the option list is shown. The toolbar's up
 * button closes the screen.
 */
package com.rennonor.SchoolDiary.activity.v3

import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager

import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.pojo.Question
import com.rennonor.SchoolDiary.services.models.QuestionAnswerType
import com.rennonor.SchoolDiary.util.FontUtils

import kotlinx.android.synthetic.main.activity_question_details.*

class QuestionDetailsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_question_details)
        // The toolbar gets its title before it becomes the support action bar, and
        // setSupportActionBar looks the same view up again by id.
        val toolbar: Toolbar =
            findViewById(R.id.toolbar)
            toolbar.setTitle("Question details")
        setSupportActionBar(findViewById(R.id.toolbar))
        // supportActionBar is only set after setSupportActionBar, so these calls must come after
        // it or the !! throws.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.btn_back)

        FontUtils.setFont(this, totalMarks,FontUtils.MYRIADPRO_REGULAR, FontUtils.FONT_SIZE)
        FontUtils.setFont(this, questionText,FontUtils.MYRIADPRO_SEMIBOLD, FontUtils.FONT_SIZE_LARGE)
        FontUtils.setFont(this, questionTypeText,FontUtils.MYRIADPRO_REGULAR, FontUtils.FONT_SIZE_EXTRA_LARGE)
        FontUtils.setFont(this, questionTitle,FontUtils.MYRIADPRO_REGULAR, FontUtils.FONT_SIZE_EXTRA_LARGE)

        // The cast throws if the extra is missing or is not a Question.
        val question = intent.getSerializableExtra("question") as Question
        val isText = intent.getBooleanExtra("isText", false)
        val isAttachment = intent.getBooleanExtra("isAttachment", false)

        questionText.text = question.text
        // Any other answer type leaves questionTypeText with the text it already has from the
        // layout.
        when (question.type) {
            QuestionAnswerType.SINGLECHOICE -> {
                questionTypeText.text = "(Single choice)"
            }
            QuestionAnswerType.MULTIPLECHOICE -> {
                questionTypeText.text = "(Multiple choice)"
            }
            QuestionAnswerType.TEXT -> {
                questionTypeText.text = "(Text)"
            }
            QuestionAnswerType.DOCUMENTS -> {
                questionTypeText.text = "(Requires image)"
            }
            else -> {
            }
        }

        // Zero marks hides the line. Otherwise a Float is joined to the label, so 2.5 shows "Total
        // marks : 2.5" and 5 shows "Total marks : 5.0".
        if (question.marks == 0f){
            totalMarks.visibility = View.GONE
        }else {
            totalMarks.text = "Total marks : " + question.marks
            totalMarks.visibility = View.VISIBLE
        }


        // Either flag hides the options. When both are false, question.options must be non-null or
        // the !! throws.
        if (isText || isAttachment) {
            recyclerView.visibility = View.GONE
        }
        else {
            val layoutManager =
                LinearLayoutManager(this)
            recyclerView.setLayoutManager(layoutManager)
            var detailsAdapter = QuestionDetailsAdapter(
                question.options!!,
                this@QuestionDetailsActivity
            )
            recyclerView.setAdapter(detailsAdapter)
            detailsAdapter.notifyDataSetChanged()

        }
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Every item returns true, so it counts as handled even when it is not the home
            // button.
            android.R.id.home -> finish()
        }
        return true
    }
}
