/*
 * Lets the user build a new questionnaire or edit an existing one, and then posts it through
 * CreateQuestionnaireViewModel. init reads the title, type, validity window and grade ids from the
 * launching intent, then wires up the view model observers, the question list adapter, the
 * floating add menu and the answer-time picker. The working question list is kept in questionList,
 * and copies of it go to per-user preferences. The stored copy is removed on entry, seeded when
 * editing, rewritten after each delete, reloaded in onResume, and removed again after a successful
 * post or a confirmed exit. uploadData copies the fields and checkbox states into a
 * QuestionnairePayload, and the outcome comes back through the posted and error observers.
 */
package com.rennonor.SchoolDiary.activity.v3

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.CheckBox
import android.widget.TextView
import android.widget.TimePicker
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.UserPreferenceManager
import com.rennonor.SchoolDiary.adapter.CreatingQuestionnairesAdapter
import com.rennonor.SchoolDiary.pojo.Question
import com.rennonor.SchoolDiary.pojo.QuestionnairePayload
import com.rennonor.SchoolDiary.services.models.QuestionAnswerType
import com.rennonor.SchoolDiary.util.DateUtils
import com.rennonor.SchoolDiary.util.Logger
import com.rennonor.SchoolDiary.viewmodels.CreateQuestionnaireViewModel

import kotlinx.android.synthetic.main.activity_create_questionnaire.*

import java.io.Serializable
import java.text.SimpleDateFormat

/**
 * Most fields are filled in init from intent extras and read again in uploadData, so init must
 * have run before any menu action or lifecycle callback that uses them.
 */
class CreateQuestionnaireActivity : AppCompatActivity() {
    /**
     * This list is replaced rather than mutated in onResume and in the questions observer, so any
     * holder of the old reference, such as the adapter, must be given the new list again.
     */
    var questionList: ArrayList<Question> = arrayListOf()
    lateinit var adapter: CreatingQuestionnairesAdapter
    /**
     * Mirrors the open or closed state of the floating menu for onPause; the click handlers use
     * their own local isOpen flag in fabListeners.
     */
    var isFabOpen = false
    private lateinit var viewModel: CreateQuestionnaireViewModel
    private lateinit var preferences: SharedPreferences
    private lateinit var selectedGrades: ArrayList<Long>
    /**
     * Answer time limit in seconds, sent as maxAnswerTime; it stays 0 until an edited payload or
     * the picker sets it.
     */
    private var maxQuestionTiming = 0
    private var questionnaireTitleString = ""
    private var questionnaireValidityFrom = ""
    private var questionnaireValidity = ""
    private var questionnaireType = ""
    /**
     * 0 means a new questionnaire; uploadData sets an id on the payload only when this is
     * non-zero.
     */
    private var questionnaireId: Long = 0
    private lateinit var showOnebyOneQuestion: CheckBox
    private lateinit var showCorrectAnsButton: CheckBox
    @SuppressLint("SimpleDateFormat")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_questionnaire)
        init()
    }

    private fun init() {
        // The launching screen must supply these extras, because each one is assigned to a
        // non-null String field.
        questionnaireType = intent.getStringExtra(resources.getString(R.string.type))
        questionnaireValidityFrom = intent.getStringExtra("questionnaireValidityFrom")
        questionnaireValidity = intent.getStringExtra("questionnaireValidity")
        questionnaireTitleString = intent.getStringExtra("questionnaireTitle")
        // Unchecked cast; the grade ids are passed on unchanged as the payload's gradeIds.
        selectedGrades = intent.getSerializableExtra("grade_details") as ArrayList<Long>
        showOnebyOneQuestion = findViewById(R.id.showOnebyOneQuestions)
        showCorrectAnsButton = findViewById(R.id.showCorrectAns)
        toolbar.title = "Create $questionnaireType"
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.btn_back)
        questionnaireTitle.text = questionnaireTitleString
        // Shows the validity end as weekday, month, day of month and 24-hour time.
        validTill.text = SimpleDateFormat("EEE, MMM d HH:mm").format(
            DateUtils.getDateFromString(questionnaireValidity)
        )
        preferences =
            UserPreferenceManager.forUser(AppRennonor.getLoggedInUserId()).userSharedPreferences
        // Removes any question list stored under this key before the edit data below is seeded, so
        // nothing from an earlier session shows up.
        preferences.edit().remove("question_list").apply()
        viewModel = ViewModelProviders.of(this).get(CreateQuestionnaireViewModel::class.java)
        // In edit mode the questions and settings come from the serialized payload. Each checkbox
        // is set only when its value is non-null, so a null keeps the layout's default.
        if (intent.getBooleanExtra("isEdit", false)) {
            val questionnaire = intent.getSerializableExtra("questionResponse") as QuestionnairePayload
            val questions = questionnaire.questions
            if (!questions.isNullOrEmpty()) {
                questionList = questions
                val showByOne = questionnaire.showOneByOneQuestions
                if (showByOne != null)
                    showOnebyOneQuestion.isChecked = showByOne
                val onlyOnce = questionnaire.canSubmitOnlyOnce
                if (onlyOnce != null)
                    submitOnlyOnce.isChecked = onlyOnce
                val showCorrect = questionnaire.showCorrectAnswers
                if (showCorrect != null)
                    showCorrectAnsButton.isChecked = showCorrect
                val timer = questionnaire.maxAnswerTime
                // A null timer becomes 0. The label is written only for a non-zero value, so 120
                // is shown as "120 seconds".
                maxQuestionTiming = timer ?: 0
                if (timer != null && timer != 0)
                    maxAnsTime.text = "${questionnaire.maxAnswerTime.toString()} seconds"
            }
            // Runs even when the payload has no questions, so an edited payload must always carry
            // a non-null id.
            questionnaireId = questionnaire.id!!
            // Passes the edited questions to saveQuestionInPref before onResume reloads the list
            // from the user's preferences.
            viewModel.saveQuestionInPref(AppRennonor.getLoggedInUserId(), questionList)
        }

        viewModel.loading.observe(this, Observer {
            if (it == true) {
                progressView.start()
                progressView.visibility = View.VISIBLE
            } else {
                progressView.visibility = View.GONE
                progressView.stop()
            }
        })
        // On success the stored list is dropped so the next questionnaire starts empty, and then
        // the screen closes.
        viewModel.posted.observe(this, Observer {
            if (it == true) {
                Logger.logger("posted", "Success")
                preferences.edit().remove("question_list").apply()
                finish()
            }
        })
        viewModel.deleted.observe(this, Observer {
            if (it == true) {
                Toast.makeText(
                    this,
                    resources.getString(R.string.remove_successfully),
                    Toast.LENGTH_SHORT
                ).show()
                Logger.logger("Deleted", "Success")
            }
        })
        // Replaces the working list that deleteQuestion and uploadData use.
        viewModel.questions.observe(this, Observer {
            if (it != null) {
                questionList = it
                noQuestionText.visibility = View.VISIBLE
            }
        })
        // Any error also stops the spinner, because loading may not have been reset.
        viewModel.error.observe(this, Observer {
            progressView.visibility = View.GONE
            progressView.stop()
            Toast.makeText(this, it, Toast.LENGTH_LONG).show()
        })
        // Forwards the type together with the title and validity text currently shown on this
        // screen.
        buttonSelectedGrades.setOnClickListener {
            val intent = Intent(this, SelectGradesActivity::class.java)
            intent.putExtra(
                resources.getString(R.string.type), questionnaireType
            )
            intent.putExtra("questionnaireTitle", questionnaireTitle.text.toString())
            intent.putExtra("questionnaireValidity", validTillText.text.toString())
            startActivity(intent)
        }
        val linearLayoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = linearLayoutManager
        // The adapter starts with the same list instance held in questionList.
        adapter = CreatingQuestionnairesAdapter(questionList)
        recyclerView.adapter = adapter
        adapter.notifyDataSetChanged()
        fabListeners()
        // Opens the question editor in view mode. DOCUMENTS and TEXT questions add their own flag,
        // and every other type adds none.
        adapter.onEditButtonClick = {
            Logger.logger("onClick = onEditButtonClick")
            val intent = Intent(this, CreateMcqsActivity::class.java)
            intent.putExtra("isView", true)
            intent.putExtra("question", it as Serializable)
            if (it.type == QuestionAnswerType.DOCUMENTS) {
                intent.putExtra("isAttachment", true)
            } else if (it.type == QuestionAnswerType.TEXT) {
                intent.putExtra("isText", true)
            }
            startActivity(intent)
        }
        adapter.onDeleteButtonClick = {
            deleteQuestion(it)
            Logger.logger("onClick = onDeleteButtonClick")
        }
        // Unlike the edit handler, types other than DOCUMENTS and TEXT explicitly get isAttachment
        // set to false.
        adapter.onViewButtonClick = {
            val intent = Intent(this, QuestionDetailsActivity::class.java)
            intent.putExtra("question", it as Serializable)
            when (it.type) {
                QuestionAnswerType.DOCUMENTS -> intent.putExtra("isAttachment", true)
                QuestionAnswerType.TEXT -> intent.putExtra("isText", true)
                else -> intent.putExtra("isAttachment", false)
            }
            startActivity(intent)
        }

        // The picker opens at hour 0 with the value derived from the label as its minute, and only
        // the minute is read back by timePickerListener.
        maxAnsTime.setOnClickListener {
            val hourOfDay =
                DateUtils.getHoursORMinutes(DateUtils.format12TO24(maxAnsTime.text.toString()), 12)
            val mTimePicker =
                TimePickerDialog(
                    this,
                    timePickerListener,
                    0,
                    hourOfDay, true
                )
            mTimePicker.show()
        }
    }

    @SuppressLint("SetTextI18n")
    var timePickerListener: TimePickerDialog.OnTimeSetListener =
        object : TimePickerDialog.OnTimeSetListener {
            override fun onTimeSet(
                view: TimePicker?,
                hourOfDay: Int,
                minute: Int
            ) {
                // The hour is ignored. Picking minute 5 shows "5 minutes" and stores 300 seconds,
                // while minute 1 shows "1 minute" and stores 60.
                if (minute == 1) {
                    maxAnsTime.text = minute.toString() + " minute"
                } else {
                    maxAnsTime.text = minute.toString() + " minutes"
                }
                maxQuestionTiming = minute * 60
            }
        }

    /**
     * Asks for confirmation before removing a question. The message template's "{0}" placeholder
     * is filled with "remove".
     */
    private fun deleteQuestion(question: Question) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(
            resources.getString(
                R.string.app_name
            )
        )
        builder.setPositiveButton(resources.getString(R.string.ok), null)
        builder.setNegativeButton(resources.getString(R.string.cancel), null)
        var string = resources.getString(R.string.do_you_want_to_delete_this_entry)
        string = string.replace("{0}", "remove")
        builder.setMessage(string)
        val dialog = builder.create()
        // The question is only removed once the user confirms with the positive button
        dialog.setOnShowListener {
            // The click listener is set in the show listener, after the dialog's buttons exist. It
            // replaces the default dismiss behaviour, which is why dismiss is called explicitly.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Removes the first element equal to question, then hands the list to the adapter
                // again and saves it for onResume.
                questionList.remove(question)
                adapter.questions = questionList
                adapter.notifyDataSetChanged()
                viewModel.saveQuestionInPref(AppRennonor.getLoggedInUserId(), questionList)
                dialog.dismiss()
            }
        }
        dialog.show()
    }

    /**
     * Starts with the three option buttons hidden. isOpen is a local captured by the lambdas
     * below, so each call to this method resets it to false.
     */
    private fun fabListeners() {
        fabMcq.visibility = View.GONE
        fabAttachMedia.visibility = View.GONE
        fabText.visibility = View.GONE
        var isOpen = false
        val rotateforward = AnimationUtils.loadAnimation(this, R.anim.fab_open)
        val rotatebackward = AnimationUtils.loadAnimation(this, R.anim.fab_close)
        val rotateclock = AnimationUtils.loadAnimation(this, R.anim.fab_rotate_clock)
        val rotateanticlock = AnimationUtils.loadAnimation(this, R.anim.fab_rotate_anticlock)
        createQuestion.setOnClickListener {
            // Closing hides the labels and plays the close animations on the option buttons and
            // the reverse rotation on the main button.
            if (isOpen) {
                isFabOpen = false
                textViewMcq.visibility = View.GONE
                textViewMedia.visibility = View.GONE
                tvText.visibility = View.GONE
                fabAttachMedia.startAnimation(rotatebackward)
                fabMcq.startAnimation(rotatebackward)
                fabText.startAnimation(rotatebackward)
                createQuestion.startAnimation(rotateanticlock)
                fabAttachMedia.isClickable = false
                fabMcq.isClickable = false
                isOpen = false
            } else {
                isFabOpen = true
                textViewMcq.visibility = View.VISIBLE
                textViewMedia.visibility = View.VISIBLE
                tvText.visibility = View.VISIBLE
                fabMcq.visibility = View.VISIBLE
                fabAttachMedia.visibility = View.VISIBLE
                fabText.visibility = View.VISIBLE
                fabAttachMedia.startAnimation(rotateforward)
                fabMcq.startAnimation(rotateforward)
                fabText.startAnimation(rotateforward)
                createQuestion.startAnimation(rotateclock)
                fabAttachMedia.isClickable = true
                fabMcq.isClickable = true
                isOpen = true
            }
        }

        // All three options open CreateMcqsActivity with request code 11 and differ only in their
        // flags: MCQ sends isAttachment false, media sends true, and text sends isText true.
        fabMcq.setOnClickListener {
            val intent = Intent(this, CreateMcqsActivity::class.java)
            intent.putExtra("isAttachment", false)
            startActivityForResult(intent, 11)
            isOpen = true
        }

        fabAttachMedia.setOnClickListener {
            val intent = Intent(this, CreateMcqsActivity::class.java)
            intent.putExtra("isAttachment", true)
            startActivityForResult(intent, 11)
            isOpen = true
        }

        fabText.setOnClickListener {
            val intent = Intent(this, CreateMcqsActivity::class.java)
            intent.putExtra("isAttachment", false)
            intent.putExtra("isText", true)
            startActivityForResult(intent, 11)
            isOpen = true
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_loader, menu)
        return true
    }

    /**
     * Every item returns true, including ids not handled here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            android.R.id.home -> {
                showDialog()
                return true
            }
            // Uploads only when there is at least one question; otherwise it shows the
            // enter-question prompt.
            R.id.action_update -> if (questionList.isNotEmpty() && questionList.size > 0) {
                uploadData()
            } else {
                Toast.makeText(this, resources.getString(R.string.enter_question), Toast.LENGTH_SHORT).show()
            }
        }
        return true
    }

    /**
     * The title is read back from the view rather than taken from questionnaireTitleString.
     */
    private fun uploadData() {
        val questionnaireTitle: String =
            findViewById<TextView>(R.id.questionnaireTitle).text.toString()
        val questionnaire = QuestionnairePayload()
        if (questionnaireId != 0L)
            questionnaire.id = questionnaireId
        questionnaire.title = questionnaireTitle
        questionnaire.type = questionnaireType
        questionnaire.gradeIds = selectedGrades
        questionnaire.questions = questionList
        questionnaire.validTill = questionnaireValidity
        questionnaire.canSubmitOnlyOnce = submitOnlyOnce.isChecked
        questionnaire.showOneByOneQuestions = showOnebyOneQuestion.isChecked
        questionnaire.showCorrectAnswers = showCorrectAnsButton.isChecked
        // maxQuestionTiming is in seconds. It starts from the existing limit when editing, or 0,
        // and is replaced when a time is picked on this screen.
        questionnaire.maxAnswerTime = maxQuestionTiming
        questionnaire.validFrom = questionnaireValidityFrom
        // Any non-zero time limit forces single submission whatever the checkbox says: 300 gives
        // true, while 0 keeps the checkbox value.
        if (questionnaire.maxAnswerTime == null || questionnaire.maxAnswerTime != 0) {
            questionnaire.canSubmitOnlyOnce = true
        }
        // The result arrives asynchronously through the loading, posted and error observers set up
        // in init.
        viewModel.postQuestions(questionnaire, AppRennonor.getLoggedInUserId())
    }

    /**
     * Runs after onCreate, so adapter is already set. The working list is replaced only when the
     * stored list is non-empty, so an empty stored list keeps the current one.
     */
    override fun onResume() {
        super.onResume()
        if (!UserPreferenceManager.forUser(
                AppRennonor.getLoggedInUserId(), this
            ).questionList.isNullOrEmpty()
        ) {
            questionList = UserPreferenceManager.forUser(
                AppRennonor.getLoggedInUserId(), this
            ).questionList!!
            adapter.questions = questionList
            adapter.notifyDataSetChanged()
        }
        // Shows the empty-state text or the questions header depending on the resulting list.
        if (questionList.isEmpty()) {
            findViewById<TextView>(R.id.noQuestionText).visibility = View.VISIBLE
            questionsText.visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.noQuestionText).visibility = View.GONE
            questionsText.visibility = View.VISIBLE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == 11 && data != null) {
            val question = data.getSerializableExtra("question") as Question?
        }
    }

    /**
     * Collapses an open menu so the screen does not come back with it expanded.
     */
    override fun onPause() {
        super.onPause()
        if (isFabOpen) {
            closeFab()
        }
    }

    /**
     * Plays the close animations, then hides every option view and clears their animations. This
     * leaves the same hidden state that fabListeners sets up.
     */
    private fun closeFab() {
        createQuestion.startAnimation(
            AnimationUtils.loadAnimation(
                this,
                R.anim.fab_rotate_anticlock
            )
        )
        fabAttachMedia.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fab_close))
        fabMcq.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fab_close))
        fabText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fab_close))
        tvText.visibility = View.GONE
        textViewMcq.visibility = View.GONE
        textViewMedia.visibility = View.GONE
        fabMcq.visibility = View.GONE
        fabAttachMedia.visibility = View.GONE
        fabText.visibility = View.GONE
        fabMcq.clearAnimation()
        fabAttachMedia.clearAnimation()
        fabText.clearAnimation()
        isFabOpen = false
    }

    /**
     * Registers the listeners again so their local isOpen starts at false, matching the menu that
     * closeFab collapsed in onPause.
     */
    override fun onRestart() {
        super.onRestart()
        fabListeners()
    }

    /**
     * Back goes through the same discard confirmation as the toolbar home button.
     */
    override fun onBackPressed() {
        showDialog()
    }

    /**
     * The dialog cannot be cancelled by tapping outside it. "Yes" removes the stored question list
     * and finishes the screen, and "No" only closes the dialog.
     */
    private fun showDialog() {
        val builder = androidx.appcompat.app.AlertDialog.Builder(this)
        builder.setMessage("Are you sure you want to without saving?").setCancelable(false)
            .setPositiveButton("Yes", object : DialogInterface.OnClickListener {
                override fun onClick(di: DialogInterface?, i: Int) {
                    preferences.edit().remove("question_list").apply()
                    finish() //finish activity

                }
            })
            .setNegativeButton("No") { di, _ -> di.cancel() }

        val alert = builder.create()
        alert.show()
    }
}
