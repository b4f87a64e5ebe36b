/*
 * Runs a questionnaire or quiz screen for one child, showing every question in one list or one
 * question per page with previous/next buttons, an optional per-question countdown and a deadline
 * countdown. onCreate wires the ViewModel's LiveData observers; for the "user" role it calls
 * loadQuestionnaire, the questionnaire observer builds list items for QuestionsListAdapter and
 * calls loadTime, and the dateTime or timeError observer then starts the deadline timer. Other
 * roles get the questionnaire from the intent and see it with submit and timers hidden. Attachment
 * picks go from the adapter's callback through dialogs and onActivityResult into
 * convertToDaycareMedia, which Base64-encodes the file onto the selected option. canSubmit,
 * selectedDocumentOptionId, imageFilePath and the accumulated dataSource are shared across these
 * paths, and onSubmit posts either dataSource or the adapter's list.
 */
package com.rennonor.SchoolDiary.activity

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rey.material.widget.FloatingActionButton
import com.rey.material.widget.ProgressView
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.BuildConfig
import com.rennonor.SchoolDiary.PreferenceManagerKt
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.UserPreferenceManager
import com.rennonor.SchoolDiary.toJson
import com.rennonor.SchoolDiary.activity.v2.MyPDFViewerActivity
import com.rennonor.SchoolDiary.adapter.QuestionsListAdapter
import com.rennonor.SchoolDiary.async.NewWallTask
import com.rennonor.SchoolDiary.db.SqliteHelper
import com.rennonor.SchoolDiary.fragments.ImagePreviewFragment
import com.rennonor.SchoolDiary.listener.CustomListener
import com.rennonor.SchoolDiary.pojo.Attachment
import com.rennonor.SchoolDiary.pojo.DaycareMediaRequest
import com.rennonor.SchoolDiary.pojo.IQuestionListItem
import com.rennonor.SchoolDiary.pojo.MediaDetails
import com.rennonor.SchoolDiary.pojo.QuestionListItem
import com.rennonor.SchoolDiary.pojo.QuestionListItemType
import com.rennonor.SchoolDiary.pojo.QuestionOptionListItem
import com.rennonor.SchoolDiary.pojo.QuestionPageTitleListItem
import com.rennonor.SchoolDiary.services.models.QuestionAnswerType
import com.rennonor.SchoolDiary.services.models.QuestionnaireResponse
import com.rennonor.SchoolDiary.services.models.WorldDateTimeResponse
import com.rennonor.SchoolDiary.util.BitmapUtils
import com.rennonor.SchoolDiary.util.DateUtils
import com.rennonor.SchoolDiary.util.FileUtils
import com.rennonor.SchoolDiary.util.IOUtils
import com.rennonor.SchoolDiary.util.Logger
import com.rennonor.SchoolDiary.viewmodels.QuestionnaireActivityViewModel

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Date
import java.util.Random
import java.util.concurrent.TimeUnit

class QuestionnaireActivity : AppCompatActivity() {
    /**
     * Public so other classes can reach it; its visibility is recomputed by showOneByOneQuestions
     * on every page change.
     */
    lateinit var nextButton: Button

    private lateinit var progressView: ProgressView
    private lateinit var submitButton: FloatingActionButton
    private lateinit var previousButton: Button

    /**
     * Its dataSource is the list currently on screen and is replaced as a whole by
     * showAllQuestions and showOneByOneQuestions, so edits made through the adapter live only in
     * that list until copied elsewhere.
     */
    lateinit var questionsViewAdapter: QuestionsListAdapter
    private lateinit var questionsViewManager: RecyclerView.LayoutManager

    lateinit var viewModel: QuestionnaireActivityViewModel

    private var daycareMediaRequest: DaycareMediaRequest =
        DaycareMediaRequest()
    private var questionsRecyclerView: RecyclerView? = null
    /**
     * Read from the "childId" extra with default 0, then passed to both loadQuestionnaire and
     * postEntry.
     */
    var childId: Long = 0
    /**
     * In one-by-one mode this accumulates every page: each showOneByOneQuestions call appends a
     * page title item, and copyDocumentToDataSource writes the adapter's page into it. onSubmit
     * posts this list in that mode, so answers must be copied here to be sent.
     */
    var dataSource: ArrayList<IQuestionListItem> = ArrayList()
    /**
     * Every shown page's items are appended, so going back and forth appends the same page again;
     * the list is only logged.
     */
    var payload: ArrayList<IQuestionListItem> = ArrayList()

    /**
     * Optional hook called with canSubmit each time a question list is built; it stays null unless
     * something outside this class sets it.
     */
    var canSubmitValue: ((Boolean) -> Unit)? = null
    /**
     * Set once maxAnswerTime is non-null and non-zero and never set back to false.
     */
    var isQuestionTimerEnabled = false
    var showOneByOneQuestion = false
    /**
     * Per-question countdown, set to null when it finishes or when the next button cancels it;
     * both timers are cancelled in onDestroy.
     */
    var questionTimer: CountDownTimer? = null
    var questionnaireTimer: CountDownTimer? = null
    /**
     * Deadline copied from the loaded questionnaire; startTimer counts down to it.
     */
    private var validTill: Date? = null
    /**
     * True for any role other than "user" (compared ignoring case); such users skip the network
     * load and cannot submit.
     */
    var isStaff = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.quiz_questionnaire_activity)
        // The extra key is itself a string resource; the value only feeds the toolbar title
        // fallback below.
        var type = intent.getStringExtra(resources.getString(R.string.type))
        val isWizzards: Boolean = intent.getBooleanExtra("isWizzards", false)

        val questionnaireTitle = intent.getStringExtra("questionnaireTitle")
        // An explicit title extra wins; otherwise type "Quiz" picks one of two resource titles by
        // the isWizzards flag, and any other type string, possibly null, is used as the title
        // unchanged.
        if (!questionnaireTitle.isNullOrEmpty())
            findViewById<Toolbar>(R.id.toolbar).title = questionnaireTitle
        else
            findViewById<Toolbar>(R.id.toolbar).title =
                if (type == "Quiz" && !isWizzards) resources.getString(R.string.e_assessment)
                else if (type == "Quiz" && isWizzards) resources.getString(R.string.wizzards)
                else type

        // The title is set on the Toolbar before it becomes the action bar.
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.btn_back)

        childId = intent.getLongExtra("childId", 0)

        progressView = findViewById(com.rennonor.npsdiary.R.id.progressView)
        submitButton = findViewById(R.id.submitButton)
        previousButton = findViewById(R.id.previousButton)
        nextButton = findViewById(R.id.nextButton)
        // Clears the cached questionnaire folder under cacheDir each time the activity is created;
        // deleteRecursively removes its contents as well as the folder.
        if (File("$cacheDir/quesionnaires").exists()) {
            File("$cacheDir/quesionnaires").deleteRecursively()
        }

        // ViewModelProviders.of(this) keeps the ViewModel across configuration changes, so the
        // observers below receive the latest LiveData values again after a rotation.
        viewModel = ViewModelProviders.of(this).get(QuestionnaireActivityViewModel::class.java)

        viewModel.posted.observe(this, object : Observer<Boolean?> {
            override fun onChanged(posted: Boolean?) {
                // A successful post returns result code 1 to the caller and closes the screen;
                // false or null only shows the generic error toast.
                if (posted == true) {
                    setResult(1)
                    finish()
                } else {
                    Toast.makeText(
                        this@QuestionnaireActivity,
                        resources.getString(R.string.oops_something_went_wrong_please_try_again_later),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        })

        viewModel.loading.observe(this, object : Observer<Boolean?> {
            override fun onChanged(loading: Boolean?) {
                // The submit button is hidden while loading, and afterwards shown only when the
                // loaded questionnaire says canSubmit is true.
                if (loading == true) {
                    progressView.start()
                    progressView.visibility = View.VISIBLE
                    submitButton.visibility = View.GONE
                } else {
                    progressView.visibility = View.GONE
                    progressView.stop()
                    submitButton.visibility =
                        if (viewModel.questionnaire.value?.canSubmit == true) View.VISIBLE else View.GONE
                }
            }
        })

        viewModel.error.observe(this, object : Observer<Boolean> {
            override fun onChanged(error: Boolean) {
                if (error) {
                    progressView.visibility = View.GONE
                    progressView.stop()
                    Toast.makeText(
                        this@QuestionnaireActivity,
                        resources.getString(R.string.oops_something_went_wrong_please_try_again_later),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        })

        viewModel.timeError.observe(this, object : Observer<Boolean> {
            override fun onChanged(error: Boolean) {
                // When network time cannot be fetched the device clock is used for the deadline
                // timer instead; canSubmit!! throws if canSubmit is null at this point.
                if (error) {
                    val updatedCurrentDate = Date()
                    Logger.logger("timeError = $updatedCurrentDate")
                    if (canSubmit!!)
                        startTimer(updatedCurrentDate)
                }
            }
        })

        viewModel.serverError.observe(this, object : Observer<String?> {
            override fun onChanged(error: String?) {
                // Null or blank messages are ignored; otherwise the server's text is shown as is.
                if (!error.isNullOrBlank()) {
                    progressView.visibility = View.GONE
                    progressView.stop()
                    Toast.makeText(this@QuestionnaireActivity, error, Toast.LENGTH_LONG).show()
                }
            }
        })

        viewModel.questionnaire.observe(this, object : Observer<QuestionnaireResponse?> {
            override fun onChanged(data: QuestionnaireResponse?) {
                // The observer can fire with null, which leaves the screen unchanged.
                if (data == null) return
                validTill = data.validTill
                // Reads the ViewModel's current value, which is the same response that triggered
                // this callback; a null canSubmit here makes later canSubmit!! calls throw.
                canSubmit = viewModel.questionnaire.value?.canSubmit

                val utcTime: Long
                val timeZoneOffSet =
                    UserPreferenceManager.forUser(AppRennonor.getLoggedInUserId()).timeZoneOffset
                // The stored offset is in minutes and is converted to milliseconds; an offset of
                // 330 adds 330 × 60000 = 19,800,000 ms to validTill. timeZoneOffSet!! throws if no
                // offset is stored.
                utcTime = data.validTill.time + (timeZoneOffSet!! * 60000)
                val mFinalDate = Date(utcTime)
                Logger.logger("viewModel.questionnaire.value?.canSubmit = ${viewModel.questionnaire.value?.canSubmit}")

                showOneByOneQuestion = data.showOneByOneQuestions
                // Paged mode needs both the questionnaire flag and canSubmit; otherwise the whole
                // list is shown with the countdown and valid-till views hidden. Both branches call
                // loadTime, whose answer arrives in the dateTime or timeError observer.
                if (showOneByOneQuestion == true && canSubmit!!) {
                    showOneByOneQuestions(data, 0)
                    viewModel.loadTime()
                } else {

                    findViewById<TextView>(R.id.timeCountDown).visibility = View.GONE
                    findViewById<TextView>(R.id.validTillDate).visibility = View.GONE

                    submitButton.visibility =
                        if (viewModel.questionnaire.value?.canSubmit == true) View.VISIBLE else View.GONE
                    showAllQuestions(data)
                    viewModel.loadTime()
                }
            }

        })

        viewModel.dateTime.observe(this, Observer { response: WorldDateTimeResponse ->
            Logger.logger("Dev Time : " + response.datetime)
            // Uses the server's utc_datetime rather than the device clock as "now" for the
            // deadline countdown, and only when submission is allowed.
            val date = DateUtils.getDateFromString(DateUtils.getValidDate(response.utc_datetime))
            if (canSubmit!!)
                startTimer(date)
        })

        questionsViewManager = LinearLayoutManager(this)
        // Starts empty; it is filled when the questionnaire arrives, or right away below for
        // non-user roles.
        questionsViewAdapter = QuestionsListAdapter(this, ArrayList(), -1, false, false)
        Logger.logger("viewModel.questionnaire.value?.canSubmit $canSubmit")
        questionsRecyclerView = findViewById<RecyclerView>(R.id.questionsRecyclerView).apply {
            layoutManager = questionsViewManager
            adapter = questionsViewAdapter
        }
        // The clicked option id is stored before the dialog opens so convertToDaycareMedia can
        // find the option when the picker result returns.
        questionsViewAdapter.onAttachDocumentClick = {
            selectedDocumentOptionId = it
            _optionId = it
            addAttachmentDialog()
        }

        questionsViewAdapter.downloadMedia = {
            if (it != null) {
                // PDFs are opened from a local copy or downloaded first; any other mime type is
                // shown in ImagePreviewFragment as a one-item list starting at index 0.
                if (it.mimeType == "application/pdf") {
                    fetchMediaAttachment(it)
                } else {
                    val ft: FragmentTransaction = supportFragmentManager.beginTransaction()
                    val list = ArrayList<MediaDetails>()
                    val media = MediaDetails()
                    media.fileName = it.fileName
                    media.mediaUrl = it.url
                    media.type = it.mimeType
                    list.add(media)
                    val imagePreview = ImagePreviewFragment(0, list)
                    imagePreview.show(ft, "ImagePreviewFragment")
                }
            }
        }

        val role = UserPreferenceManager.forUser(AppRennonor.getLoggedInUserId()).userRole
        // role!! throws if no role is stored. For non-user roles the cast of the serialized extra
        // fails if it is absent, and no network load happens.
        if (!role!!.equals("user", ignoreCase = true)) {
            isStaff = true
            val questionnaireResponse =
                intent.getSerializableExtra("questionnaireResponse") as QuestionnaireResponse
            showAllQuestions(questionnaireResponse)

            submitButton.visibility = View.GONE
            findViewById<TextView>(R.id.validTillDate).visibility = View.GONE
            findViewById<TextView>(R.id.tvQuestionTimer).visibility = View.GONE
        }

        if (!isStaff)
            viewModel.loadQuestionnaire(
                AppRennonor.getLoggedInUserId(),
                intent.getLongExtra("id", 0),
                childId
            )
    }

    /**
     * Starts false, is overwritten from the loaded questionnaire and is read with !! in several
     * places, so it must not be null when those run.
     */
    private var canSubmit: Boolean? = false

    /**
     * Flattens the questionnaire into one adapter list: a title row, then for each question its
     * question row followed by one row per option. Two questions with 3 and 1 options give 1 + (1
     * + 3) + (1 + 1) = 7 rows. Answer types not matched by the when add no option rows.
     */
    private fun showAllQuestions(questionnaireResponse: QuestionnaireResponse) {
        val questions = ArrayList<IQuestionListItem>()
        questions.add(
            QuestionPageTitleListItem(
                questionnaireResponse.title,
                questionnaireResponse.totalMarks
            )
        )
        questionnaireResponse.questions?.forEach { question ->
            questions.add(
                QuestionListItem(
                    question.id,
                    question.text,
                    question.marks,
                    question.media
                )
            )
            question.options.forEach { option ->
                when (question.type) {
                    QuestionAnswerType.SINGLECHOICE -> questions.add(
                        QuestionOptionListItem(
                            QuestionListItemType.SINGLE_OPTION,
                            question.id,
                            option.text,
                            option.id,
                            option.value,
                            null,
                            null,
                            null,
                            option.isCorrectOption
                        )
                    )
                    QuestionAnswerType.MULTIPLECHOICE -> questions.add(
                        QuestionOptionListItem(
                            QuestionListItemType.MULTIPLE_OPTION,
                            question.id,
                            option.text,
                            option.id,
                            option.value,
                            null,
                            null,
                            null,
                            option.isCorrectOption
                        )
                    )
                    QuestionAnswerType.TEXT -> questions.add(
                        QuestionOptionListItem(
                            QuestionListItemType.TEXT_OPTION,
                            question.id,
                            option.text,
                            option.id,
                            option.value,
                            null,
                            null,
                            null,
                            option.isCorrectOption
                        )
                    )
                    // For document questions an existing attachment is wrapped in a
                    // DaycareMediaRequest so the adapter can show the file already uploaded.
                    QuestionAnswerType.DOCUMENTS -> questions.add(
                        QuestionOptionListItem(
                            QuestionListItemType.DOCUMENT_UPLOAD,
                            question.id,
                            option.text,
                            option.id,
                            option.value,
                            "",
                            option.attachment?.let {
                                DaycareMediaRequest(
                                    mimeType = it.mimeType,
                                    url = option.attachment!!.url,
                                    attachmentId = option.attachment!!.attachmentId
                                )
                            },
                            null,
                            option.isCorrectOption
                        )
                    )
                }
            }
        }

        // canSubmit!! throws if canSubmit is null; staff reach here with the initial false.
        canSubmitValue?.invoke(canSubmit!!)
        questionsViewAdapter.dataSource = questions
        // The false flag tells the adapter to render the full list instead of a single page.
        questionsViewAdapter.showOneByOneQuestion = false
        questionsViewAdapter.showCorrectAns = questionnaireResponse.showCorrectAnswers
        questionsViewAdapter.notifyDataSetChanged()
    }

    /**
     * Renders question number questionNumberCount (zero-based) as one page. It is called again by
     * the previous and next listeners and by the question timer, so each call rebuilds buttons,
     * timer and adapter data for the new index.
     */
    fun showOneByOneQuestions(data: QuestionnaireResponse, questionNumberCount: Int) {
        // A per-question timer runs only for a positive or negative non-zero maxAnswerTime, and
        // only when submission is allowed.
        if (data.maxAnswerTime != null && data.maxAnswerTime != 0) {
            isQuestionTimerEnabled = true
            if (canSubmit!!)
                showQuestionTimer(data, questionNumberCount)
        }

        canSubmitValue?.invoke(canSubmit!!)

        findViewById<TextView>(R.id.progress).visibility = View.VISIBLE
        findViewById<TextView>(R.id.progress).text =
            (questionNumberCount + 1).toString() + "/" + data.questions?.size
        val questions: ArrayList<IQuestionListItem> = ArrayList()
        // Appended on every call, including revisits; these title rows act as page separators,
        // because the copy loop below stops at the next title row.
        dataSource.add(QuestionPageTitleListItem(data.title, data.totalMarks))
        try {
            // With two or more questions and the current one not last, next is shown; with one
            // question both buttons are hidden; on the last question next is hidden when
            // submission is allowed.
            if (data.questions?.size!! >= 2 && data.questions?.get(data.questions.size - 1)?.id != (data.questions?.get(
                    questionNumberCount
                )?.id)
            ) {
                nextButton.visibility = View.VISIBLE
            } else if (data.questions.size == 1) {
                previousButton.visibility = View.GONE
                nextButton.visibility = View.GONE
            } else if (data.questions.get(data.questions.size - 1)?.id == (data.questions?.get(
                    questionNumberCount
                )?.id)
            ) {
                if (canSubmit!!)
                    nextButton.visibility = View.GONE

            } else if (isQuestionTimerEnabled) {
                previousButton.visibility = View.GONE
                nextButton.visibility = View.GONE
            }

            // Previous is hidden on the first question.
            if (data.questions[0]?.id == data.questions?.get(questionNumberCount)?.id) {
                if (showOneByOneQuestion)
                    previousButton.visibility = View.GONE
            }
            // Next is hidden on the last question whatever canSubmit is.
            if (data.questions?.get(data.questions.size - 1)?.id == (data.questions?.get(
                    questionNumberCount
                )?.id)
            ) {
                nextButton.visibility = View.GONE
            }
            // Submit appears only on the last question and only when the loaded questionnaire
            // allows submission.
            if (viewModel.questionnaire.value?.canSubmit == true &&
                data.questions?.get(data.questions.size - 1)?.id == (data.questions?.get(
                    questionNumberCount
                )?.id)
            ) {
                submitButton.visibility = View.VISIBLE
            } else {
                submitButton.visibility = View.GONE
            }

            // An index outside the list throws here and is caught below, so the previous page
            // stays on screen.
            val question = data.questions!![questionNumberCount]

            // A revisit is found by matching question text against rows already stored in
            // dataSource, so saved answers and attachments are shown again; two questions with
            // identical text both match the first.
            val mynewlist = dataSource.any { it.text?.equals(question.text, false) ?: false }
            if (mynewlist) {
                var crntPosInDatasrc =
                    dataSource.indexOfFirst {
                        it.text.equals(
                            question.text,
                            false
                        )
                    }

                // Copies the stored rows from the matched question up to the next title separator
                // or the end of dataSource.
                for (i in crntPosInDatasrc until dataSource.size) {
                    if (dataSource[i] is QuestionPageTitleListItem)
                        break
                    else
                        questions.add(dataSource[i])
                }
            } else {
                // A first visit builds fresh rows with named arguments; text and document rows
                // leave correctOption at the constructor default.
                questions.add(
                    QuestionListItem(
                        question.id,
                        question.text,
                        question.marks,
                        question.media
                    )
                )
                question.options.forEach {
                    val mediaResponse = it.attachment
                    when (question.type) {
                        QuestionAnswerType.SINGLECHOICE -> questions.add(
                            QuestionOptionListItem(
                                type = QuestionListItemType.SINGLE_OPTION,
                                questionId = question.id,
                                questionText = it.text,
                                optionId = it.id,
                                optionValue = it.value,
                                correctOption = it.isCorrectOption
                            )
                        )

                        QuestionAnswerType.MULTIPLECHOICE -> questions.add(
                            QuestionOptionListItem(
                                type = QuestionListItemType.MULTIPLE_OPTION,
                                questionId = question.id,
                                questionText = it.text,
                                optionId = it.id,
                                optionValue = it.value,
                                correctOption = it.isCorrectOption
                            )
                        )
                        QuestionAnswerType.TEXT -> questions.add(
                            QuestionOptionListItem(
                                type = QuestionListItemType.TEXT_OPTION,
                                questionId = question.id,
                                questionText = it.text,
                                optionId = it.id,
                                optionValue = it.value
                            )
                        )
                        QuestionAnswerType.DOCUMENTS -> questions.add(
                            QuestionOptionListItem(
                                QuestionListItemType.DOCUMENT_UPLOAD,
                                question.id,
                                it.text,
                                it.id,
                                it.value,
                                "",
                                mediaResponse?.let { media ->
                                    DaycareMediaRequest(
                                        mimeType = media.mimeType,
                                        url = media.url,
                                        attachmentId = media.attachmentId
                                    )
                                }
                            )
                        )
                    }
                }
            }

            payload.addAll(questions)

            Logger.logger("payLoad = " + toJson(payload))

            // The adapter shows only this page, and questionNumberCount is passed so it knows
            // which question it is rendering.
            questionsViewAdapter.dataSource = questions
            questionsViewAdapter.questionNumberCount = questionNumberCount
            questionsViewAdapter.showOneByOneQuestion = true
            questionsViewAdapter.showCorrectAns = data.showCorrectAnswers
            questionsViewAdapter.notifyDataSetChanged()

            // Listeners are rebound on every page with the captured index, so each click moves one
            // step from the page currently shown. Previous does not cancel the question timer, but
            // showQuestionTimer hides previous while a timer is in use.
            previousButton.setOnClickListener {
                showOneByOneQuestions(data, questionNumberCount - 1)
            }
            nextButton.setOnClickListener {
                // Cancelling first stops the old timer's onFinish from advancing a second time
                // after the user already moved on.
                if (questionTimer != null) {
                    questionTimer?.cancel()
                    questionTimer = null
                }
                showOneByOneQuestions(data, questionNumberCount + 1)
            }
        } catch (e: java.lang.Exception) {
            // Any failure, such as an out-of-range index, is only printed, leaving the adapter and
            // buttons as they were set before the failure.
            e.printStackTrace()
        }
    }

    /**
     * Counts down only when now is before validTill and less than one whole day remains; toDays
     * truncates, so 23 h 59 min gives 0 and shows the timer, while 25 h gives 1 and shows nothing.
     */
    private fun startTimer(date: Date) {
        if (validTill != null && date.before(validTill!!)) {
            val remainingDifference = validTill!!.time - date.time
            val remainingDays = TimeUnit.MILLISECONDS.toDays(remainingDifference)
            if (remainingDays == 0L) {

                findViewById<TextView>(R.id.timeCountDown).visibility = View.VISIBLE
                questionnaireTimer =
                    object : CountDownTimer(remainingDifference, 1000) {
                        override fun onTick(millisUntilFinished: Long) {
                            // Formats the remaining time as hours:minutes:seconds; 3,725,000 ms is
                            // 3725 s, shown as "01:02:05".
                            findViewById<TextView>(R.id.timeCountDown).text = String.format(
                                "%02d:%02d:%02d",
                                TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                                TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60,
                                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60
                            )
                        }

                        override fun onFinish() {
                            findViewById<TextView>(R.id.timeCountDown).text = "00:00:00"
                        }
                    }
                questionnaireTimer?.start()
            }
        }
    }

    private fun showQuestionTimer(data: QuestionnaireResponse, questionNumberCount: Int) {
        // maxAnswerTime is in seconds; 30 becomes 30,000 ms, and onTick shows the seconds left
        // once per second.
        val totalTimer =
            ((if (data.maxAnswerTime == null) 0 else data.maxAnswerTime!!) * 1000).toLong()
        // While a question timer runs the user cannot go back.
        previousButton.visibility = View.GONE
        findViewById<TextView>(R.id.tvQuestionTimer).visibility = View.VISIBLE
        questionTimer =
            object : CountDownTimer(totalTimer, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    findViewById<TextView>(R.id.tvQuestionTimer).text =
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished).toString()
                }

                // when the answer time runs out, the next question is shown
                override fun onFinish() {
                    // Cleared before moving on so the next button listener finds no timer to
                    // cancel.
                    questionTimer = null
                    // On the last question the timer just ends and the page stays, since there is
                    // no next index.
                    if (questionNumberCount + 1 < (data.questions?.size ?: 0))
                        showOneByOneQuestions(data, questionNumberCount + 1)
                }
            }
        questionTimer?.start()

    }

    fun onSubmit(view: View) {
        // This local list shadows the field, so this.dataSource is needed to post the pages
        // accumulated in paged mode; otherwise the adapter's full list is posted.
        val dataSource = questionsViewAdapter.dataSource
        if (showOneByOneQuestion)
            viewModel.postEntry(
                AppRennonor.getLoggedInUserId(), this.dataSource, childId, false
            )
        else
            dataSource.let {
                viewModel.postEntry(
                    AppRennonor.getLoggedInUserId(), questionsViewAdapter.dataSource, childId, false
                )
            }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Home closes the screen, and every item is reported as handled because true is returned
        // for all of them.
        if (item.itemId == android.R.id.home) finish()
        return true
    }


    //attachment
    private var mImgURI: Uri? = null

    /**
     * Also saved through PreferenceManagerKt; onActivityResult reads the camera URI back from
     * there, not from this field.
     */
    private var outputFileUri: Uri? = null
    /**
     * Shared by the attachment paths: cameraFunction sets the expected path, compression or
     * tryGetPath may replace it, and convertToDaycareMedia stores it as the option's localUrl.
     */
    private var imageFilePath: String? = null

    /**
     * Set by the adapter's attach callback and cleared once media is attached, so each attachment
     * needs its own option click.
     */
    private var selectedDocumentOptionId: Long? = null

    /**
     * Request codes used here: 1888 camera, 2 gallery, 9 documents, 3 storage permission.
     */
    private val ATTACHMENT_TYPE_IMAGE_CAPTURE = 1888

    private fun addAttachmentDialog() {
        run {
            val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog)
            else
                AlertDialog.Builder(this)
            builder.setTitle("Choose")
            // Index 0 of the choose_media array leads to image sources, 1 to the PDF picker; any
            // other index only dismisses.
            builder.setItems(R.array.choose_media) { dialog, which ->
                when (which) {
                    0 -> uploadImageOnClick()
                    1 -> browseDocuments()
                    else -> {
                    }
                }
                dialog.dismiss()
            }.show()
        }
    }

    private fun uploadImageOnClick() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.choose_image_source))
        // Index 0 of choose_profile_pic opens the gallery and 1 the camera.
        builder.setItems(R.array.choose_profile_pic) { dialog, which ->
            when (which) {
                0 -> {
                    galleryFunction()
                    dialog.dismiss()
                }
                1 -> {
                    cameraFunction()
                    dialog.dismiss()
                }
            }
        }.show()
    }

    private fun galleryFunction() {
        val galleryIntent = Intent()

        galleryIntent.type = "image/*"

        galleryIntent.action = Intent.ACTION_GET_CONTENT

        // The result returns to onActivityResult with request code 2.
        startActivityForResult(galleryIntent, 2)
    }

    private fun cameraFunction() {
        val rn = Random()
        // Builds a path under external storage with a random suffix from 0 to 99999, giving for
        // example School_Diary_4821.jpg.
        imageFilePath = Environment.getExternalStorageDirectory().toString() +
                "/School Diary/Media/School Diary Images/School_Diary_" +
                rn.nextInt(100000) + ".jpg"
        outputFileUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(
                this,
                BuildConfig.APPLICATION_ID + ".provider", File(imageFilePath)
            )
        } else {
            Uri.fromFile(File(imageFilePath))
        }

        PreferenceManagerKt.setCameraURI(outputFileUri.toString(), this)
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri)
        startActivityForResult(cameraIntent, ATTACHMENT_TYPE_IMAGE_CAPTURE)
    }

    private fun browseDocuments() {
        val mimeTypes =
            arrayOf("application/pdf")
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            var mimeTypeStr = ""
            for (mimeType in mimeTypes) {
                mimeTypeStr += "$mimeType|"
            }
            intent.type = mimeTypeStr.substring(0, mimeTypeStr.length - 1)
        } else {
            intent.type = if (mimeTypes.size == 1) mimeTypes[0] else "*/*"
            if (mimeTypes.isNotEmpty()) intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
        }
        startActivityForResult(Intent.createChooser(intent, "ChooseFile"), 9)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.logger("Attached Text= $requestCode")

        // Cancelled or failed picks are ignored; on success the soft keyboard is hidden first.
        if (resultCode == Activity.RESULT_OK) {
            try {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (requestCode == ATTACHMENT_TYPE_IMAGE_CAPTURE) {
                try {
                    mImgURI = PreferenceManagerKt.getCameraURI(this)
                    // Without storage write permission the permission is requested with code 3 and
                    // this capture is not attached in this pass.
                    if (ContextCompat.checkSelfPermission(
                            this, Manifest.permission.WRITE_EXTERNAL_STORAGE
                        )
                        != PackageManager.PERMISSION_GRANTED
                    ) {
                        Logger.logger("Attached Text= $mImgURI")
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE).let {
                            ActivityCompat.requestPermissions(
                                this,
                                it,
                                3
                            )
                        }
                    } else {
                        // From N the content URI is scanned and imageFilePath keeps the path
                        // chosen in cameraFunction; earlier versions compress first and use the
                        // compressed file's path.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                            BitmapUtils.scanFile(this, mImgURI.toString())
                        else {
                            imageFilePath = BitmapUtils.compressImage(mImgURI.toString(), this)
                            BitmapUtils.scanFile(this, imageFilePath)
                        }

                        val dayCareMedia = convertToDaycareMedia(imageFilePath!!, "image/jpg")
                        // convertToDaycareMedia returns an object in every case, but fileName
                        // stays null when the file could not be read, so the refresh and copy are
                        // skipped.
                        if (dayCareMedia != null && dayCareMedia.fileName != null) {
                            questionsViewAdapter.notifyDataSetChanged()
                            // In paged mode the adapter's page must be copied into dataSource
                            // because that list, not the adapter's, is what onSubmit posts.
                            if (showOneByOneQuestion)
                                copyDocumentToDataSource()
                        }
                        Logger.logger("filePath =1 $imageFilePath")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(
                        this,
                        "" + resources.getString(R.string.please_try_again),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } else if (requestCode == 2) {
                mImgURI = data?.data
                Logger.logger("Attached Text=" + data?.getStringExtra("TEXT"))

                // onActivityResult already runs on the main thread, so runOnUiThread runs this
                // block immediately.
                runOnUiThread {
                    try {
                        imageFilePath = FileUtils.tryGetPath(this, mImgURI, "image/jpg")
                        Logger.logger("filePath isPdf = testingPath $imageFilePath")
                        // A null path from tryGetPath makes !! throw, which the catch turns into
                        // the retry toast.
                        val dayCareMedia = convertToDaycareMedia(imageFilePath!!, "image/jpg")
                        if (dayCareMedia != null && dayCareMedia.fileName != null) {
                            questionsViewAdapter.notifyDataSetChanged()
                            if (showOneByOneQuestion)
                                copyDocumentToDataSource()
                        }

                        Logger.logger("filePath = $imageFilePath!!")
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                        e.stackTrace.toString().let { Logger.errorLog(it) }
                        Toast.makeText(
                            this, "" + resources.getString(R.string.please_try_again), Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                Logger.logger("Creation message preparing end")
            } else if (requestCode == 9) {
                val mediaUri: Uri? = data?.data
                try {
                    // Resolves the picked content URI to a file path for a PDF; failures end in
                    // the retry toast below.
                    imageFilePath = FileUtils.tryGetPath(this, mediaUri, "application/pdf")

                    val dayCareMedia = convertToDaycareMedia(imageFilePath!!, "application/pdf")
                    if (dayCareMedia != null && dayCareMedia.fileName != null) {
                        questionsViewAdapter.notifyDataSetChanged()
                        if (showOneByOneQuestion)
                            copyDocumentToDataSource()
                    }
                    Logger.logger("filePath isPdf = testingPath $imageFilePath")
                } catch (e: Exception) {
                    e.printStackTrace()
                    e.stackTrace.toString().let { Logger.errorLog(it) }
                    Toast.makeText(
                        this, "" + resources.getString(R.string.please_try_again), Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    /**
     * Writes the adapter's current page back into dataSource: it finds the row whose text equals
     * the page's first row, then overwrites that many consecutive rows in order, so a question at
     * position 5 with 4 page rows replaces positions 5 to 8 and keeps the size unchanged. With no
     * match or a null first text the page is appended. An empty page or too few rows after the
     * match throws, which the callers' catch blocks handle.
     */
    private fun copyDocumentToDataSource() {
        if (questionsViewAdapter.dataSource[0].text != null) {
            val mynewlist = dataSource
                .any { it.text.equals(questionsViewAdapter.dataSource[0].text, false) }
            if (mynewlist) {
                var currentPosInDataSrc = dataSource.indexOfFirst {
                    it.text.equals(
                        questionsViewAdapter.dataSource[0].text,
                        false
                    )
                }

                for (i in 0 until questionsViewAdapter.dataSource.size) {
                    dataSource.removeAt(currentPosInDataSrc)
                    dataSource.add(currentPosInDataSrc, questionsViewAdapter.dataSource[i])
                    currentPosInDataSrc++
                }
            } else
                dataSource.addAll(questionsViewAdapter.dataSource)
        } else
            dataSource.addAll(questionsViewAdapter.dataSource)
    }

    private var _optionId: Long? = null
    /**
     * Reads the whole file into memory in 1 KB chunks and Base64-encodes it with DEFAULT flags,
     * which insert line breaks. The result is attached to the row in the adapter list whose
     * optionId equals selectedDocumentOptionId; with no such row the media is built but not
     * attached. On a read failure the object is returned with fileName still null.
     */
    private fun convertToDaycareMedia(filePath: String, mimeType: String): DaycareMediaRequest? {
        var daycareMedia: DaycareMediaRequest = DaycareMediaRequest()

        try {
            val photoFile = File(filePath)
            val imageStream = FileInputStream(photoFile)

            val out = ByteArrayOutputStream()
            val buffer = ByteArray(1024)
            var read = imageStream.read(buffer)
            while (read != -1) {
                out.write(buffer, 0, read)
                read = imageStream.read(buffer)
            }

            val imageBase = Base64.encodeToString(out.toByteArray(), Base64.DEFAULT)
            imageStream.close()
            Logger.logger("file.getName() = " + photoFile.name)
            daycareMedia.fileName = (photoFile.name)
            daycareMedia.mimeType = (mimeType)
            daycareMedia.stream = (imageBase)

            Logger.logger("file.getName() = " + daycareMediaRequest.fileName)

            questionsViewAdapter.dataSource.filter {
                if (it is QuestionOptionListItem && it.optionId == selectedDocumentOptionId) true
                else false

            }.firstOrNull()?.let {
                (it as QuestionOptionListItem).optionMedia = daycareMedia
                // localUrl takes imageFilePath, the path of the file just read.
                it.localUrl = imageFilePath
                selectedDocumentOptionId = null

            }

        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            return daycareMedia
        } catch (e: IOException) {
            e.printStackTrace()
            return daycareMedia
        }

        return daycareMedia
    }

    private fun fetchMediaAttachment(attachment: Attachment) {
        // A fileName that is an existing local path, as set after an earlier download, opens
        // directly without fetching again.
        if (attachment.fileName != null && File(attachment.fileName!!).exists()) {
            showPdfFile(attachment.fileName!!)
        } else {
            NewWallTask.FetchAttachment(
                WeakReference(this@QuestionnaireActivity),
                object : CustomListener.GetRecordedVWeetListener() {
                    // Writes the downloaded bytes under the external attachments folder and opens
                    // the result; download errors are handled by the empty onError, so nothing is
                    // shown to the user.
                    override fun onSuccess(data: ByteArray?, forUserId: Long) {
                        try {
                            val sdCard = Environment.getExternalStorageDirectory()
                            var dir: File =
                                File("${sdCard.path}/School Diary/Media/School Diary Attachments/")
                            if (!dir.exists())
                                // mkdirs also creates any missing parent folders.
                                dir.mkdirs()

                            var selectedFilePath: String
                            Logger.logger("getFileName = ${attachment.fileName}")
                            selectedFilePath = IOUtils.getNewFileName(attachment.fileName)

                            // A name not already inside the attachments folder is turned into a
                            // full path with an "_" + attachmentId + "SD_PDF.pdf" suffix; if
                            // getNewFileName returned "notes" and the id is 42, the file is
                            // notes_42SD_PDF.pdf in that folder.
                            if (!selectedFilePath.contains("/storage/emulated/0/School Diary/Media/School Diary Attachments")) {
                                selectedFilePath =
                                    Environment.getExternalStorageDirectory().path + "/School Diary/Media/School Diary Attachments/" +
                                            selectedFilePath + "_" + attachment.attachmentId + "SD_PDF.pdf"
                            }
                            dir = File(selectedFilePath)
                            val fout = FileOutputStream(dir);
                            fout.write(data);
                            fout.flush();
                            fout.close();

                            try {
                                val handler: SqliteHelper.DatabaseHandler =
                                    AppRennonor.getSqliteHelper(forUserId).mOpenHelper
                                // Replacing fileName with the local path lets a later tap on the
                                // same attachment object open the saved file.
                                attachment.fileName = selectedFilePath
                            } catch (e: java.lang.Exception) {
                                e.printStackTrace()
                            }

                            showPdfFile(selectedFilePath)

                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onError() {

                    }

                },
                attachment.url,
                AppRennonor.getLoggedInUserId()
            ).fetchAttachment()
        }
    }

    private fun showPdfFile(mediaPath: String) {

        val file = File(mediaPath)
        var uri: Uri? = null
        val intent: Intent;
        var applicationActivities: List<ResolveInfo>
        try {
            if (file.exists()) {
                uri =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        FileProvider.getUriForFile(
                            this@QuestionnaireActivity,
                            applicationContext.packageName + ".provider",
                            file
                        )
                    } else {
                        Uri.fromFile(file)
                    }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    intent = Intent(Intent.ACTION_VIEW)
                    // The query runs before data and type are set, so read and write access is
                    // granted to every activity matching a bare ACTION_VIEW intent.
                    applicationActivities = packageManager
                        .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                    for (resolveInfo in applicationActivities) {
                        grantUriPermission(
                            resolveInfo.activityInfo.packageName,
                            uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        )
                    }
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(uri, "application/pdf");
                } else {
                    intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(uri, "application/pdf")
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                startActivity(intent)
            } else {
                Toast.makeText(
                    this,
                    "" + resources.getString(R.string.file_not_exists),
                    Toast.LENGTH_SHORT
                ).show()
            }
        } catch (e: ActivityNotFoundException) {
            // When no app can view PDFs, the in-app viewer is opened with the file path in its
            // extra.
            try {
                val intent = Intent(
                    this, MyPDFViewerActivity::class.java
                )
                intent.putExtra("net.sf.andpdf.extra.PDFFILENAME", mediaPath)
                Logger.logger("PDF PATH=$mediaPath")
                startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        // CountDownTimer keeps ticking after the activity is gone, so both timers are cancelled to
        // stop callbacks from touching destroyed views.
        if (questionTimer != null) {
            questionTimer?.cancel()
            questionTimer = null
        }
        if (questionnaireTimer != null) {
            questionnaireTimer?.cancel()
            questionnaireTimer = null
        }
    }

}
