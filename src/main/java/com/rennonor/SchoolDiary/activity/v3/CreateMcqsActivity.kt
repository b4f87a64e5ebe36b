/*
 * An Android screen for composing or editing one question (single-select or multi-select choice,
 * free text, or document attachment) and saving it into the logged-in user's stored question list.
 * `onCreate` loads the layout, and `init` reads the intent extras, pre-fills fields when editing
 * and binds the option list to the adapter. `onCreate` then observes the view model, finishing on
 * a successful post and toasting errors. Options are typed in through `onAddField`, and the type
 * dialog rebuilds the adapter over the same list. The update menu item runs `uploadData`, which
 * validates through `canProceed`, builds the question for the current mode, stores the list,
 * returns the question with result code 11, and finishes.
 */
package com.rennonor.SchoolDiary.activity.v3

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.UserPreferenceManager
import com.rennonor.SchoolDiary.adapter.CreatingMCQsAdapter
import com.rennonor.SchoolDiary.adapter.CreatingMCQsAdapter.OptionData
import com.rennonor.SchoolDiary.pojo.Question
import com.rennonor.SchoolDiary.services.models.QuestionAnswerType
import com.rennonor.SchoolDiary.toJson
import com.rennonor.SchoolDiary.util.Logger
import com.rennonor.SchoolDiary.viewmodels.CreateMCQViewModel

import kotlinx.android.synthetic.main.activity_create_mcqs.*

import java.util.ArrayList

class CreateMcqsActivity : AppCompatActivity() {
    private lateinit var viewModel: CreateMCQViewModel
    /**
     * Stays null until the type dialog sets it or an edited question with options supplies it;
     * validation checks the type label text rather than this field.
     */
    private var questionType: QuestionAnswerType? = null
    var marks: Int = 0
    private lateinit var adapter: CreatingMCQsAdapter
    /**
     * The same list instance is handed to the adapter, so appending here and notifying the adapter
     * shows the new row; in edit mode it is swapped for the question's own options list before the
     * adapter is built.
     */
    private lateinit var optionList: ArrayList<OptionData>
    /**
     * Filled from the "isView" extra and turns on pre-filling and replace-by-id when saving.
     */
    private var isEdit: Boolean = false
    private var isAttachment: Boolean = false
    private lateinit var question: Question
    private var isText: Boolean = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_mcqs)
        optionList = ArrayList()
        init()
        // A true value from the view model ends the screen; `false` or `null` is ignored.
        viewModel.posted.observe(this, Observer {
            if (it == true) {
                Logger.logger("posted", "Success")
                finish()
            }
        })
        viewModel.error.observe(this, Observer {
            Toast.makeText(this, it, Toast.LENGTH_LONG).show()
        })
    }

    private fun init() {
        findViewById<Toolbar>(R.id.toolbar).title = "Question"
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        viewModel = ViewModelProviders.of(this).get(CreateMCQViewModel::class.java)

        // Without a "question" extra a blank question is used, so the later property writes always
        // have a target.
        if (intent.getSerializableExtra("question") != null) {
            question = intent.getSerializableExtra("question") as Question
        } else {
            question = Question()
        }
        isEdit = intent.getBooleanExtra("isView", false)
        isAttachment = intent.getBooleanExtra("isAttachment", false)
        isText = intent.getBooleanExtra("isText", false)
        if (isEdit) {
            question = intent.getSerializableExtra("question") as Question
            val options = question.options;
            // Marks, type label, question text and `questionType` are restored only when the
            // edited question has at least one option; otherwise they stay at their defaults.
            if (options != null && options.isNotEmpty()) {
                this.optionList = options
                question.marks?.let {
                    marksEditText.setText(it.toString())
                }
                when (question.type) {
                    QuestionAnswerType.SINGLECHOICE -> {
                        selectedType.text = "Single-select(radio buttons)"
                    }
                    QuestionAnswerType.MULTIPLECHOICE -> {
                        selectedType.text = "Multi-select(checkboxes)"
                    }
                    else -> {
                        selectedType.text = "Select Question type"
                    }
                }
                qNameText.setText(question.text)
                questionType = question.type
            }
            val type = question.type
            // Text and document questions share the single free-text field and the document marks
            // field, so both types pre-fill the same views.
            if (type == QuestionAnswerType.TEXT || type == QuestionAnswerType.DOCUMENTS) {
                imageQuestionEdt.setText(question.text)
                marksForDocumentEditText.setText(question.marks?.toString())
            }
        }

        // Text and attachment modes hide the choice controls and show only the free-text question
        // layout.
        if (isText || isAttachment) {
            constraintLayout.visibility = View.GONE
            recyclerView.visibility = View.GONE
            selectQuestionTypeLayout.visibility = View.GONE
            imageQuestionLayout.visibility = View.VISIBLE
        }

        val manager = LinearLayoutManager(this)
        recyclerView.layoutManager = manager
        // The radio-button flag is read here. Choosing another type later in showDialog rebuilds
        // the adapter.
        adapter = CreatingMCQsAdapter(
            optionList,
            questionType == QuestionAnswerType.SINGLECHOICE
        )
        recyclerView.adapter = adapter
        adapter.notifyDataSetChanged()

        findViewById<CardView>(R.id.selectQuestionTypeLayout).setOnClickListener {
            showDialog()

        }
        addOption.setOnClickListener {
            onAddField()
        }

        // Only an edited document question with options reaches here with this type, since
        // `questionType` is set only in that branch.
        if (questionType == QuestionAnswerType.DOCUMENTS) {
            optionLayout.visibility = View.GONE
            addOption.visibility = View.GONE
            recyclerView.visibility = View.GONE
        }


    }

    /**
     * Blank or whitespace-only input is rejected with a toast; otherwise the text becomes a new
     * option and the input is cleared for the next one.
     */
    private fun onAddField() {
        if (!optionEdtText.text.isNullOrBlank()) {
            val data = OptionData()
            data.text = optionEdtText.text.toString()
            optionList.add(data)
            adapter.notifyDataSetChanged()
            optionEdtText.setText("")
        } else {
            Toast.makeText(this, "Please enter valid options", Toast.LENGTH_SHORT).show()


        }
    }

    /**
     * Nothing is built or saved unless `canProceed` passes, so each mode's required fields are
     * already non-blank here.
     */
    private fun uploadData() {
        if (canProceed()) {
            if (isAttachment) {
                question.text = imageQuestionEdt.text.toString()
                question.type = QuestionAnswerType.DOCUMENTS
                // A marks entry such as "7.5" becomes 7.5f, while empty or non-numeric input like
                // "abc" throws and falls back to 0.0f.
                try {
                    question.marks = marksForDocumentEditText.text.toString().toFloat()
                } catch (e: Exception) {
                    question.marks = 0.0f
                }
                // Text and document questions get one placeholder option when none exist, so the
                // saved question never carries an empty options list; this also adds the
                // placeholder to `optionList` itself.
                if (optionList.isEmpty()) {
                    val optionData = OptionData()
                    optionData.text = "default option"
                    optionList.add(optionData)
                    question.options = optionList
                } else {
                    question.options = optionList
                }
            } else if(isText) {
                question.text = imageQuestionEdt.text.toString()
                question.type = QuestionAnswerType.TEXT
                try {
                    question.marks = marksForDocumentEditText.text.toString().toFloat()
                } catch (e: Exception) {
                    question.marks = 0.0f
                }
                if (optionList.isEmpty()) {
                    val optionData = OptionData()
                    optionData.text = "default option"
                    optionList.add(optionData)
                    question.options = optionList
                } else {
                    question.options = optionList
                }
            }else {
                question.text = qNameText.text.toString()
                question.type = questionType
                try {
                    question.marks = marksEditText.text.toString().toFloat()
                } catch (e: Exception) {
                    question.marks = 0.0f
                }
                // Choice questions take the options from the adapter, which was built over
                // `optionList`.
                question.options = adapter.optionList
            }
            val manager = UserPreferenceManager.forUser(AppRennonor.getLoggedInUserId(), this)
            val newQuesList = manager.questionList;
            var questionList: ArrayList<Question>? = null;
            // When a stored list exists and this is an edit with an id, the stored entry with that
            // id is removed before adding, so the edited question moves to the end; otherwise the
            // question is simply appended.
            if (newQuesList != null && newQuesList.isNotEmpty()) {
                questionList = manager.questionList!!
                if (isEdit) {
                    if (question.id != null) {
                        val first = questionList.firstOrNull { it.id == question.id }
                        if (first != null) questionList.removeIf { it.id == first.id }
                    }
                }
                questionList.add(question)
            } else {

                questionList = arrayListOf()
                questionList.add(question)
            }
            // The whole list is written back through the view model for the logged-in user.
            viewModel.saveQuestionInPref(AppRennonor.getLoggedInUserId(), questionList)
            Logger.logger("questions ${questionList.size}= ${questionList.toJson()}")
            val output = Intent();
            output.putExtra("question", question)
            // Result code 11 with the question under "question" is what a calling screen receives
            // before this screen finishes.
            setResult(11, output);
            finish()
        }
    }

    /**
     * The label is reset first, so dismissing the dialog without picking leaves the placeholder
     * text that `canProceed` treats as no type chosen.
     */
    private fun showDialog() {
        selectedType.text = "Select Question type"
        val items =
            arrayOf("Single-select(radio buttons)", "Multi-select(checkboxes)")
        val alert = AlertDialog.Builder(this)
        alert.setTitle("Select Question type")
        alert.setItems(items
        ) { dialog, index ->
            selectedType.text = items[index]
            // Index 0 maps to single choice and index 1 to multiple choice, matching the order of
            // `items`.
            if(index==0){
                questionType = QuestionAnswerType.SINGLECHOICE
            }
            else if(index==1){
                questionType = QuestionAnswerType.MULTIPLECHOICE
            }
            // The adapter is rebuilt over the same `optionList`, so options already entered
            // survive a type change; the radio flag is true only for single choice.
            adapter = CreatingMCQsAdapter(
                optionList,
                questionType == QuestionAnswerType.SINGLECHOICE
            )
            recyclerView.adapter = adapter
            dialog.dismiss()

        }
        alert.show()

    }

    /**
     * Text mode needs only a non-blank question, and attachment mode needs the same check with the
     * error shown on the input itself. Choice mode runs all three checks before returning, so
     * every failing field shows its error at once.
     */
    private fun canProceed(): Boolean {
        if (isText) {
            if (imageQuestionEdt.text.isNullOrBlank()) {
                imageQuestionTextLayout.error = "Please enter a question."
                return false
            }
            return true
        } else if(isAttachment ){
            if (imageQuestionEdt != null && imageQuestionEdt.text.isNullOrBlank()) {
                imageQuestionEdt.error = "Please enter a question."
                return false;
            }
        } else {
            val questionTypeSelectedCorrect: Boolean
            // Comparison ignores case against the placeholder label that `showDialog` and `init`
            // set.
            if (selectedType != null && selectedType.text.toString().equals("Select Question type", true)) {
                questionTypeSelectedCorrect = false
                selectedType.error = "Please select question type."
            } else {
                questionTypeSelectedCorrect = true
                selectedType.error = null
            }

            var questionLengthEnteredCorrect = true
            if (qNameText != null && qNameText.text.isNullOrBlank()) {
                qNameText.error = "Please enter a question."
                questionLengthEnteredCorrect = false
            }

            val optionDataCorrect: Boolean
            // One option fails here with a toast, while two options pass.
            optionDataCorrect = if (optionList.size < 2) {
                Toast.makeText(this, "Options should be more than two.", Toast.LENGTH_SHORT).show()
                false
            } else
                true
            if (!questionTypeSelectedCorrect || !questionLengthEnteredCorrect || !optionDataCorrect)
                return false;
        }
        return true
    }

    /**
     * Back goes through the same confirmation as the toolbar home button instead of finishing
     * directly.
     */
    override fun onBackPressed() {
        showAlertDialog()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        val inflater = menuInflater
        inflater.inflate(R.menu.menu_loader, menu)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Home asks for confirmation, update saves; every item is reported as handled.
        when (item.itemId) {
            android.R.id.home -> {
                showAlertDialog()
            }
            R.id.action_update -> uploadData()
        }

        return true
    }

    private fun showAlertDialog() {
        val builder = AlertDialog.Builder(this)
        // The dialog cannot be dismissed by tapping outside it; "Yes" finishes without saving and
        // "No" only closes the dialog.
        builder.setMessage("Are you sure you want to without saving?")
            .setCancelable(false)
            .setPositiveButton("Yes", DialogInterface.OnClickListener { dialog, id ->
                finish()
            })
            .setNegativeButton("No", DialogInterface.OnClickListener { dialog, _ ->
                dialog.cancel()
            })
        val alert = builder.create()
        alert.show()
    }

}
