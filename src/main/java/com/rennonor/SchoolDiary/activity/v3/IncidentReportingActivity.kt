/*
 * Runs a form that creates a new incident report, or shows an existing one for update, and posts
 * it through IncidentReportViewModel. onCreate restores the camera file path, then init reads the
 * intent extras, sorts the chosen contacts and either fills the form from the "incident" extra
 * (edit) or asks the view model for incident types. It also wires the LiveData observers before
 * setListeners attaches the click and spinner handlers. Dates, status, type and attachments live
 * in activity fields that calendar listeners, spinners and onActivityResult write; submitReport
 * reads them once checkForNullFields passes. Picked or captured photos go to one of two grids and
 * are encoded as Base64 attachments, with isResolutionMedia choosing which list receives them.
 */
package com.rennonor.SchoolDiary.activity.v3

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import android.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.Gson
import com.rey.material.widget.ProgressView
import com.roomorama.caldroid.CaldroidFragment
import com.roomorama.caldroid.CaldroidListener
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.PreferenceManagerKt
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.adapter.DaycareGridPhotoPostAdapter
import com.rennonor.SchoolDiary.adapter.IncidentTypeSpinnerAdapter
import com.rennonor.SchoolDiary.fragments.ImagePreviewFragment
import com.rennonor.SchoolDiary.pojo.Child
import com.rennonor.SchoolDiary.pojo.MediaDetails
import com.rennonor.SchoolDiary.pojo.MyContact
import com.rennonor.SchoolDiary.services.models.ChildIncidentResponse
import com.rennonor.SchoolDiary.services.models.IncidentAttachment
import com.rennonor.SchoolDiary.services.models.IncidentMedia
import com.rennonor.SchoolDiary.services.models.IncidentReportResponse
import com.rennonor.SchoolDiary.services.models.IncidentType
import com.rennonor.SchoolDiary.services.models.IncidentTypeResponse
import com.rennonor.SchoolDiary.services.models.UserIncidentResponse
import com.rennonor.SchoolDiary.toJson
import com.rennonor.SchoolDiary.util.BitmapUtils
import com.rennonor.SchoolDiary.util.DateUtils
import com.rennonor.SchoolDiary.util.Logger
import com.rennonor.SchoolDiary.viewmodels.IncidentReportViewModel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.Serializable
import java.util.Calendar
import java.util.Date
import java.util.Random

class IncidentReportingActivity : AppCompatActivity() {
    /**
     * Request code for the camera intent; onActivityResult compares against it to route the
     * captured photo.
     */
    private val ATTACHMENT_TYPE_IMAGE_CAPTURE = 1888
    /**
     * Incident attachments sent with a new report; the whole list is replaced by showData or by
     * convertToBase64, never appended to.
     */
    private var incidentAttachments = ArrayList<IncidentAttachment>()
    /**
     * Resolution attachments, posted by submitReport in both new and edit mode; replaced whole in
     * the same way as incidentAttachments.
     */
    private var resolutionAttachments = ArrayList<IncidentAttachment>()

    /**
     * Assigned a fresh CaldroidFragment on every showCalendar call; both date listeners dismiss
     * whichever instance is current, so they only run after showCalendar has set it.
     */
    private lateinit var calendar: CaldroidFragment
    /**
     * Status string to post; written by the status spinner and by showData, and empty until one of
     * them runs.
     */
    private var status = ""
    /**
     * Resolution date in server format; empty unless picked or loaded, and not checked by
     * validation.
     */
    private var dateResolution = ""
    /**
     * Incident date in server format, written by the calendar listener or by showData.
     */
    private var dateIncident = ""

    /**
     * Handles picks for the incident date: a date later than the current moment shows a toast and
     * leaves the calendar open, otherwise the label and dateIncident are set and the dialog
     * closes.
     */
    internal val listener = object : CaldroidListener() {
        override fun onSelectDate(date: Date, view: View) {
            val currentDate = Calendar.getInstance()
            if (date.compareTo(currentDate.time) > 0) {
                Toast.makeText(
                    applicationContext,
                    resources.getString(R.string.please_select_current_or_previous_date),
                    Toast.LENGTH_SHORT
                )
                    .show()
            } else {
                // The label doubles as the "date chosen" flag: checkForNullFields treats the text
                // "Select Date of incident" as unset, so this label must change here.
                findViewById<MaterialButton>(R.id.dateOfIncident).text =
                    "Date of incident : " + DateUtils.getCommentDate(date)
                dateIncident = DateUtils.getDateInServerFormat(date)
                calendar.dismiss()
            }
        }

        override fun onCaldroidViewCreated() {
        }

        override fun onChangeMonth(month: Int, year: Int) {
        }

        override fun onLongClickDate(date: Date, view: View) {
        }

    }

    /**
     * Same future-date rule as the incident listener, but fills the resolution button and
     * dateResolution.
     */
    private val resolutionDateListener = object : CaldroidListener() {
        override fun onSelectDate(date: Date, view: View) {
            val currentDate = Calendar.getInstance()
            if (date.compareTo(currentDate.time) > 0) {
                Toast.makeText(
                    applicationContext,
                    resources.getString(R.string.please_select_current_or_previous_date),
                    Toast.LENGTH_SHORT
                )
                    .show()
            } else {
                findViewById<MaterialButton>(R.id.resolutionDate).text =
                    "Resolution date : " + DateUtils.getCommentDate(date)
                dateResolution = DateUtils.getDateInServerFormat(date)
                calendar.dismiss()
            }
        }

        override fun onCaldroidViewCreated() {
        }

        override fun onChangeMonth(month: Int, year: Int) {
        }

        override fun onLongClickDate(date: Date, view: View) {
        }

    }
    /**
     * Type to post: loaded by showData, replaced by an id-only IncidentType on each type spinner
     * selection, or by a text-only one in submitReport when addingNewType is set.
     */
    private var type: IncidentType? = null

    private lateinit var viewModel: IncidentReportViewModel
    /**
     * Mixed list of Child and MyContact objects, passed to and from AllContactActivity as a
     * Serializable; sortContacts splits it into the two recipient lists.
     */
    private var selectedContacts = ArrayList<Any>()
    /**
     * Read once when the activity object is built; used as the report's creator and for the type
     * and post requests.
     */
    private var loggedInUserId: Long = AppRennonor.getLoggedInUserId()
    /**
     * Child recipients built by sortContacts; lateinit, but init always calls sortContacts before
     * any submit can happen.
     */
    private lateinit var childUserIds: ArrayList<ChildIncidentResponse>
    /**
     * Non-child recipients built by sortContacts alongside childUserIds.
     */
    private lateinit var myContactsUserIds: ArrayList<UserIncidentResponse>
    private lateinit var statusList: ArrayList<String>
    /**
     * True when opened on an existing report; it decides prefill, which fields are locked and
     * which fields are posted.
     */
    private var isEdit = false
    /**
     * Only forwarded to AllContactActivity when the contact picker opens.
     */
    private var canOnlyView = false
    /**
     * Id of the loaded report, set in showData and sent back only in edit mode.
     */
    private var incidentId = 0L
    /**
     * Target file for the camera photo; saved in onSaveInstanceState so it survives the activity
     * being recreated while the camera app is open. Reading it before either assignment throws.
     */
    private lateinit var imageFilePath: String
    /**
     * Set once the cancel icon switches to typed types; never reset, so from then on submitReport
     * ignores the spinner choice.
     */
    private var addingNewType = false
    /**
     * Set just before the source dialog opens and read when the result returns, to pick the grid
     * and attachment list.
     */
    private var isResolutionMedia = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored before init because the camera result handler reads imageFilePath after a
        // possible recreation.
        savedInstanceState?.getString("imageFilePath")?.let { imageFilePath = it }
        setContentView(R.layout.activity_incidence_reporting)
        // init must run before setListeners, which reads isEdit and statusList that init sets.
        init()
        setListeners()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Guarded because a lateinit property that was never assigned throws on read.
        if (::imageFilePath.isInitialized) outState.putString("imageFilePath", imageFilePath)
    }

    private fun init() {
        // The toolbar id comes from com.rennonor.npsdiary.R, not from this package's R class.
        val toolbar = findViewById<Toolbar>(com.rennonor.npsdiary.R.id.toolbar)
        toolbar.setTitle("Incidents")
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        findViewById<MaterialButton>(R.id.dateOfIncident).text = "Select Date of incident"
        findViewById<MaterialButton>(R.id.resolutionDate).text = "Select Resolution date"
        // Index 0 is a prompt entry; a status equal to it fails validation.
        statusList = arrayListOf("Select incident status", "Open", "Closed", "Assigned")

        val extras = intent.extras
        // Extras are required: a launch with none throws at the !! here.
        if (extras!!.getSerializable("selectedContacts") != null) {
            selectedContacts =
                extras.getSerializable("selectedContacts") as ArrayList<Any>
            findViewById<MaterialButton>(R.id.textSelectedContacts).text =
                "Selected contacts : " + selectedContacts.size
        }



        // The view model is scoped to this activity, so its LiveData outlives configuration
        // changes.
        viewModel = ViewModelProviders.of(this).get(IncidentReportViewModel::class.java)
        isEdit = extras.getBoolean("isEdit")
        canOnlyView = extras.getBoolean("canOnlyView")
        // In edit mode students and users are not posted, so the lists built here only matter for
        // new reports.
        sortContacts(selectedContacts)
        // Edit mode fills the form from the extra and never requests types; a new report asks the
        // server for the type list.
        if (isEdit) {
            showData()
        } else {
            viewModel.getIncidentTypes(loggedInUserId)
        }

        // Inserts a placeholder with id 0 at the head of the received list, so the spinner opens
        // on it and validation reads id 0 as "no type".
        viewModel.getIncidentTypes().observe(this, Observer {
            if (it != null && !it.isEmpty()) {
                it.add(0, IncidentTypeResponse(0, "Select incident type"))
                // Create the Adapter
                val adapter = IncidentTypeSpinnerAdapter(this, it)
                // Set The Adapter
                findViewById<Spinner>(R.id.spinnerIncidentType).adapter = adapter
                findViewById<ProgressView>(R.id.progressView).stop()
                findViewById<ProgressView>(R.id.progressView).visibility = View.GONE
            } else {
                findViewById<ProgressView>(R.id.progressView).stop()
                findViewById<ProgressView>(R.id.progressView).visibility = View.GONE
            }

        })

        // A true result closes the screen; false or null stops the progress view and shows the
        // generic error toast.
        viewModel.getPosted().observe(this, Observer {
            if (it == true) {
                Logger.logger("finish")
                finish()
            } else {
                findViewById<ProgressView>(R.id.progressView).stop()
                findViewById<ProgressView>(R.id.progressView).visibility = View.GONE
                Toast.makeText(
                    this,
                    resources.getString(R.string.oops_something_went_wrong_please_try_again_later),
                    Toast.LENGTH_SHORT
                ).show()
            }

        })
        // Both branches only hide the progress view; the report list itself is not used here.
        viewModel.getReports().observe(this, Observer<ArrayList<IncidentReportResponse>> {
            if (it != null) {
                findViewById<ProgressView>(R.id.progressView).stop()
                findViewById<ProgressView>(R.id.progressView).visibility = View.GONE
            } else {
                findViewById<ProgressView>(R.id.progressView).stop()
                findViewById<ProgressView>(R.id.progressView).visibility = View.GONE
            }

        })

        // Any error value shows the generic toast and hides the progress view.
        viewModel.getError().observe(this, Observer {
            Toast.makeText(
                this,
                resources.getString(R.string.oops_something_went_wrong_please_try_again_later),
                Toast.LENGTH_SHORT
            ).show()
            findViewById<ProgressView>(R.id.progressView).stop()
            findViewById<ProgressView>(R.id.progressView).visibility = View.GONE
        })

        // Mirrors the view model's loading flag onto the progress view.
        viewModel.getLoading().observe(this, Observer {
            if (it == true) {
                findViewById<ProgressView>(R.id.progressView).start()
                findViewById<ProgressView>(R.id.progressView).visibility = View.VISIBLE
            } else {
                findViewById<ProgressView>(R.id.progressView).visibility = View.GONE
                findViewById<ProgressView>(R.id.progressView).stop()
            }
        })

    }

    /**
     * Fills the form from the "incident" extra and locks the incident fields (date, details, type,
     * incident media). Status, resolution text, resolution date and resolution media stay
     * editable.
     */
    private fun showData() {
        val incidentDetails = intent.getSerializableExtra("incident") as IncidentReportResponse
        // The loaded report must carry an id; a null id throws here.
        incidentId = incidentDetails.id!!

        // Hidden first and shown again below only when the report has incident attachments.
        findViewById<TextView>(R.id.attachIncidentMediaText).visibility = View.GONE
        findViewById<Button>(R.id.incidentAttachmentButton).visibility = View.GONE
        findViewById<TextInputLayout>(R.id.layoutTypeEdt).visibility = View.VISIBLE
        findViewById<TextInputEditText>(R.id.typeOfIncidentEdt).visibility = View.VISIBLE
        // The type spinner is made invisible rather than gone, so it keeps its space while the
        // read-only text field shows the type name.
        findViewById<CardView>(R.id.spinnerIncidentTypeCard).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.btnCancel).visibility = View.GONE
        findViewById<MaterialButton>(R.id.dateOfIncident).isFocusable = false
        findViewById<MaterialButton>(R.id.dateOfIncident).isClickable = false
        findViewById<MaterialButton>(R.id.dateOfIncident).isEnabled = false
        findViewById<TextInputEditText>(R.id.detailsOfIncident).isFocusable = false
        findViewById<TextInputEditText>(R.id.typeOfIncidentEdt).isFocusable = false


        if (incidentDetails.incidentType != null) {
            val incidentType = incidentDetails.incidentType

            // The loaded type is kept for posting back only when its name is non-blank; otherwise
            // type stays null.
            if (!incidentType!!.typeOfIncident.isNullOrBlank()) {
                findViewById<TextInputEditText>(R.id.typeOfIncidentEdt).setText(
                    incidentType.typeOfIncident
                )
                type = incidentType
            }
        }

        if (incidentDetails.resolutionAttachments != null) {
            // The loaded resolution attachments are what submitReport posts unless new resolution
            // media replace them.
            resolutionAttachments = incidentDetails.resolutionAttachments!!
        }
        if (incidentDetails.incidentAttachments != null && incidentDetails.incidentAttachments!!.size != 0) {
            findViewById<TextView>(R.id.attachIncidentMediaText).visibility = View.VISIBLE
            incidentAttachments = incidentDetails.incidentAttachments!!
        }

        // Kept in server format so the incident date is posted back unchanged.
        dateIncident = incidentDetails.dateOfIncident

        status = incidentDetails.incidentStatus

        // Students and users are wrapped as Child and MyContact and appended to selectedContacts,
        // so the contact picker can show them.
        if (incidentDetails.students != null) {
            incidentDetails.students!!.forEach {
                val child = Child()
                child.id = it!!.childId!!
                child.firstName = it.childName
                selectedContacts.add(child)
            }
        }

        if (incidentDetails.users != null) {
            incidentDetails.users!!.forEach {
                val myContact = MyContact()
                myContact.id = it!!.userId!!
                myContact.firstName = it.userName
                selectedContacts.add(myContact)
            }
        }


        // Create the Adapter
        val adapter = ArrayAdapter(this, R.layout.support_simple_spinner_dropdown_item, statusList)
        // Set The Adapter
        findViewById<Spinner>(R.id.statusSpinner).adapter = adapter
        // getPosition looks status up in statusList by equality; a status other than the four
        // entries gives -1.
        val spinnerPosition = adapter.getPosition(status)
        findViewById<Spinner>(R.id.statusSpinner).setSelection(spinnerPosition)
        // The shown count comes from the server lists, not from selectedContacts, which may also
        // hold contacts from the extras.
        val studentCount = incidentDetails.students?.size ?: 0
        val userCount = incidentDetails.users?.size ?: 0
        val size = studentCount + userCount
        findViewById<MaterialButton>(R.id.textSelectedContacts).text =
            "Selected contacts : " + size
        findViewById<TextInputEditText>(R.id.detailsOfIncident).setText(incidentDetails.detailsOfIncident)

        if (!incidentDetails.dateOfIncident.isNullOrBlank())
            findViewById<MaterialButton>(R.id.dateOfIncident).text =
                "Date of incident : " + DateUtils.getCommentDate(incidentDetails.dateOfIncident)
        if (!incidentDetails.resolutionDate.isNullOrBlank()) {

            dateResolution = incidentDetails.resolutionDate!!
            findViewById<MaterialButton>(R.id.resolutionDate).text =
                "Resolution date : " + DateUtils.getCommentDate(incidentDetails.resolutionDate)
        }
        if (!incidentDetails.resolution.isNullOrBlank()) {
            findViewById<TextInputEditText>(R.id.resolution).setText(incidentDetails.resolution)
        }


        // URLs are collected from mediaPath and blank paths are skipped, so grid positions follow
        // only the attachments that have a path.
        val resolutionUrls = ArrayList<String>()
        val incidentUrls = ArrayList<String>()


        incidentDetails.resolutionAttachments?.forEach {
            if (!it.mediaPath.isNullOrBlank()) resolutionUrls.add(it.mediaPath!!)
        }
        incidentDetails.incidentAttachments?.forEach {
            if (!it.mediaPath.isNullOrBlank()) incidentUrls.add(it.mediaPath!!)
        }

        // The grids are only shown for non-empty lists; isUrl true keeps setImagesToGrid from
        // re-encoding these remote images.
        if (resolutionUrls.size != 0) {
            findViewById<TextView>(R.id.attachResolutionMediaText).visibility = View.VISIBLE
            setImagesToGrid(resolutionUrls, true, true)
        }
        if (incidentUrls.size != 0) setImagesToGrid(incidentUrls, true, false)
    }

    /**
     * Rebuilds both recipient lists from scratch, so repeated picks do not duplicate entries. A
     * Child becomes a child entry with fullName; a MyContact with role "user" in any case also
     * becomes a child entry with first and last name; any other MyContact becomes a user entry.
     * Items of other types are dropped. For example, [Child, MyContact "USER", MyContact
     * "teacher"] gives two child entries and one user entry.
     */
    private fun sortContacts(selectedContacts: ArrayList<Any>) {
        childUserIds = ArrayList()
        myContactsUserIds = ArrayList()
        for (contact in selectedContacts) {
            if (contact is Child) {
                val child = contact
                val incidentUserId = ChildIncidentResponse()
                incidentUserId.childId = child.id
                incidentUserId.childName = child.fullName
                childUserIds.add(incidentUserId)
            } else if (contact is MyContact) {
                if (contact.role.equals("user", ignoreCase = true)) {
                    val child = contact
                    val incidentUserId = ChildIncidentResponse()
                    incidentUserId.childId = child.id
                    incidentUserId.childName = child.firstName + " " + child.lastName
                    childUserIds.add(incidentUserId)
                } else {
                    val myContact = contact
                    val incidentUserId = UserIncidentResponse()
                    incidentUserId.userId = myContact.id
                    incidentUserId.userName = myContact.firstName + " " + myContact.lastName
                    myContactsUserIds.add(incidentUserId)
                }
            }
        }
    }


    /**
     * Marks the currently shown row of a spinner red and replaces its text with "Please select
     * <from>". Does nothing when no row view exists, and leaves the adapter data and the status
     * field unchanged.
     */
    private fun setError(spinner: Spinner, from: String) {
        if (spinner.selectedView != null) {
            (spinner.selectedView as TextView).error = ""
            (spinner.selectedView as TextView).setTextColor(Color.RED)//just to highlight that this is an error
            (spinner.selectedView as TextView).text = "Please select $from"
        }
    }

    /**
     * Attaches all click and selection handlers; it relies on init having already set isEdit and
     * statusList.
     */
    private fun setListeners() {
        findViewById<MaterialButton>(R.id.dateOfIncident).setOnClickListener { showCalendar(false) }
        findViewById<Button>(R.id.attachResolutionMedia)
            .setOnClickListener {
                // The flag is set before the dialog so that onActivityResult later routes the
                // image to the resolution grid.
                isResolutionMedia = true
                uploadImageOnClick()
            }
        findViewById<Button>(R.id.incidentAttachmentButton)
            .setOnClickListener {
                // Clearing the flag routes the result to the incident attachments.
                isResolutionMedia = false
                uploadImageOnClick()
            }
        findViewById<ImageView>(R.id.btnCancel)
            .setOnClickListener {
                // Switches from the spinner to a free-text type field; submitReport then builds
                // the type from that text.
                addingNewType = true
                findViewById<ImageView>(R.id.btnCancel).visibility = View.INVISIBLE
                findViewById<CardView>(R.id.spinnerIncidentTypeCard).visibility = View.INVISIBLE
                findViewById<TextInputEditText>(R.id.typeOfIncidentEdt).visibility = View.VISIBLE
                findViewById<TextInputLayout>(R.id.layoutTypeEdt).visibility = View.VISIBLE
            }
        // Opens the contact picker with request code 88; onActivityResult replaces
        // selectedContacts with what it returns.
        findViewById<MaterialButton>(R.id.textSelectedContacts).setOnClickListener {
            val intent = Intent(this, AllContactActivity::class.java)
            intent.putExtra("selectedContacts", selectedContacts as Serializable?)
            intent.putExtra("isEdit", true)
            intent.putExtra("canOnlyView", canOnlyView)
            startActivityForResult(intent, 88)
        }

        findViewById<MaterialButton>(R.id.resolutionDate).setOnClickListener {
            showCalendar(true)
        }

        // In edit mode showData has already set this adapter and selected the loaded status, so it
        // is not replaced here.
        if (!isEdit) {
            // Create the Adapter

            val adapter =
                ArrayAdapter(this, R.layout.support_simple_spinner_dropdown_item, statusList)
            // Set The Adapter
            findViewById<Spinner>(R.id.statusSpinner).adapter = adapter
        }
        // Copies the selected string into status, including the prompt at position 0 on the first
        // selection, which validation then rejects.
        findViewById<Spinner>(R.id.statusSpinner).onItemSelectedListener =
            object : AdapterView.OnItemClickListener,
                AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    status = findViewById<Spinner>(R.id.statusSpinner).getItemAtPosition(position)
                            as String
                }

                override fun onItemClick(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {

                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        findViewById<Spinner>(R.id.spinnerIncidentType).prompt = "Select incident type"
        findViewById<Spinner>(R.id.spinnerIncidentType).onItemSelectedListener =
            object : AdapterView.OnItemClickListener,
                AdapterView.OnItemSelectedListener {
                // Each selection makes a new IncidentType carrying only the id, so position 0
                // gives id 0, which checkForNullFields treats as unselected.
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {
                    val incidentTypeResponse =
                        findViewById<Spinner>(R.id.spinnerIncidentType).getItemAtPosition(position)
                                as IncidentTypeResponse
                    type =
                        IncidentType()
                    type!!.incidentTypeId = incidentTypeResponse.id
                }

                override fun onItemClick(
                    parent: AdapterView<*>?,
                    view: View?,
                    position: Int,
                    id: Long
                ) {

                }

                override fun onNothingSelected(parent: AdapterView<*>?) {

                }
            }
    }

    /**
     * Creates a new calendar dialog per tap and attaches the listener for the chosen field; the
     * listener dismisses it on a valid pick.
     */
    private fun showCalendar(isResolutionDate: Boolean) {
        calendar = CaldroidFragment()
        if (isResolutionDate) calendar.caldroidListener = resolutionDateListener
        else calendar.caldroidListener = listener

        val bundle = Bundle()
        bundle.putString(
            CaldroidFragment.DIALOG_TITLE,
            resources.getString(R.string.select_a_date)
        )
        calendar.arguments = bundle
        calendar.show(supportFragmentManager, "CALDROID_DIALOG_FRAGMENT")
    }

    /**
     * Inflates menu_trim; its trim item is the submit action handled in onOptionsItemSelected.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_trim, menu)
        menu?.findItem(R.id.trim)


        return true
    }

    /**
     * trim runs validation and submit, and home closes the screen; true is returned for every
     * item.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Handle action bar item clicks here.
        when {
            item?.itemId == R.id.trim -> checkForNullFields()
            item?.itemId == android.R.id.home -> finish()
        }
        return true
    }

    /**
     * Runs every check without stopping early, so all failing fields are marked at once, and calls
     * submitReport only if none failed.
     */
    private fun checkForNullFields() {
        var validated = true
        // The date is judged by the button label, which stays at its initial text until a date is
        // picked or loaded.
        if (findViewById<MaterialButton>(R.id.dateOfIncident).text.isNullOrBlank() ||
            findViewById<MaterialButton>(R.id.dateOfIncident).text == "Select Date of incident"
        ) {
            findViewById<MaterialButton>(R.id.dateOfIncident).error = "Please select a Date"
            validated = false
        } else findViewById<MaterialButton>(R.id.dateOfIncident).error = null

        // A blank status or the prompt entry both count as unset.
        if (status.isBlank() || status == "Select incident status") {
            val spinner = findViewById<Spinner>(R.id.statusSpinner)
            setError(spinner, "incident status")
            validated = false
        }
        // && binds tighter than ||, so this fails when type is null, when it has no name and id 0,
        // or when its name equals the prompt. Example: a spinner pick at position 3 with id 5 and
        // no name passes. When addingNewType is set these failures are skipped and the text-field
        // check below applies instead.
        if (type == null || type?.typeOfIncident.isNullOrBlank() && type?.incidentTypeId!! == 0L || type?.typeOfIncident.equals(
                "Select incident type",
                true
            )
        ) {
            if (!addingNewType) {
                Toast.makeText(this, "Please select incident .", Toast.LENGTH_SHORT).show()
                val spinner = findViewById<Spinner>(R.id.spinnerIncidentType)
                setError(spinner, "incident type")
                validated = false
            }
        }
        if (findViewById<TextInputEditText>(R.id.detailsOfIncident).text.isNullOrBlank()) {
            findViewById<TextInputEditText>(R.id.detailsOfIncident).error =
                "please enter details Of incident."
            validated = false
        }
        // Repeats the date condition above, adding a toast to the error set on the button.
        if (findViewById<MaterialButton>(R.id.dateOfIncident).text.isNullOrBlank() || findViewById<MaterialButton>(
                R.id.dateOfIncident
            ).text == "Select Date of incident"
        ) {
            Toast.makeText(this, "Please select date of incident.", Toast.LENGTH_SHORT).show()
            validated = false
        }
        // Typed-type mode needs non-blank text in the type field.
        if (addingNewType && findViewById<TextInputEditText>(R.id.typeOfIncidentEdt).text.toString()
                .isBlank()
        ) {
            findViewById<TextInputLayout>(R.id.layoutTypeEdt).error =
                "Please enter incident type."
            validated = false
        }
        if (validated) submitReport()
    }

    /**
     * Shows progress, builds the payload from the activity fields and hands it to the view model;
     * the outcome comes back through the getPosted and getError observers.
     */
    private fun submitReport() {
        findViewById<ProgressView>(R.id.progressView).start()
        findViewById<ProgressView>(R.id.progressView).visibility = View.VISIBLE
        // Built positionally with loggedInUserId, dateIncident and status; every other constructor
        // slot is null and some are filled below.
        val incidentReportResponse = IncidentReportResponse(
            null,
            loggedInUserId,
            null,
            null,
            null,
            null,
            dateIncident,
            null,
            status
        )
        // The resolution text, date and attachments are sent in both new and edit mode.
        incidentReportResponse.resolution = findViewById<TextInputEditText>(R.id.resolution).text.toString()
        incidentReportResponse.resolutionDate = dateResolution
        incidentReportResponse.resolutionAttachments = resolutionAttachments
        // The typed name replaces any spinner choice, and the new type carries no id.
        if (addingNewType) {
            type = IncidentType()
            type?.typeOfIncident =
                findViewById<TextInputEditText>(R.id.typeOfIncidentEdt).text.toString()
        }
        incidentReportResponse.incidentType = type
        // Edit mode sends only the id besides the shared fields; a new report also sends the
        // recipients, details, incident attachments and a creation date from the current time.
        if (isEdit) {
            incidentReportResponse.id = incidentId
        } else {
            incidentReportResponse.students = childUserIds
            incidentReportResponse.users = myContactsUserIds
            incidentReportResponse.detailsOfIncident =
                findViewById<TextInputEditText>(R.id.detailsOfIncident).text.toString()
            incidentReportResponse.incidentAttachments = incidentAttachments
            incidentReportResponse.createdDate =
                DateUtils.getDateInServerFormat(Calendar.getInstance().time)
        }
        Logger.logger("PAYLOAD = " + incidentReportResponse.toJson())
        // The server response is delivered through the LiveData observed in init.
        viewModel.postEntry(incidentReportResponse, loggedInUserId)
    }


    /**
     * The chosen index decides the source: 0 opens the gallery picker and 1 the camera, so the
     * order of choose_profile_pic must match.
     */
    private fun uploadImageOnClick() {
        AlertDialog.Builder(this)
            .setTitle(resources.getString(R.string.choose_image_source))
            .setItems(R.array.choose_profile_pic) { dialog, which ->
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

    /**
     * Starts the multiple-pick action with request code 6; its result carries the chosen files in
     * "all_path".
     */
    private fun galleryFunction() {
        val intent =
            Intent("com.rennonor.ACTION_MULTIPLE_PICK")
        intent.putExtra("NEEDTEXT", false)
        intent.putExtra("tag_ids", "photo")
        startActivityForResult(intent, 6)
    }

    /**
     * Names the photo with a random number from 0 to 99999 in a folder on external storage. On API
     * 24 and up the file is shared through a FileProvider content URI, because file URIs may not
     * be passed to other apps there.
     */
    private fun cameraFunction() {
        val rnd = Random()
        imageFilePath = Environment.getExternalStorageDirectory()
            .toString() + "/School Diary/Media/School Diary Images/" + "School_Diary_" + rnd.nextInt(
            100000
        ) + ".jpg"

        val curFile: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(
                this, "com.rennonor.npsdiary.provider", File(
                    imageFilePath
                )
            )
        } else {
            Uri.fromFile(
                File(
                    imageFilePath
                )
            )
        }
        // The URI is stored in preferences so the result handler can read it back even after the
        // activity is recreated.
        PreferenceManagerKt.setCameraURI(curFile.toString(), this)
        val cameraIntent = Intent("android.media.action.IMAGE_CAPTURE")
        cameraIntent.putExtra(
            MediaStore.EXTRA_OUTPUT,
            curFile
        )
        // The camera writes into the file at EXTRA_OUTPUT, so its result intent is not read.
        startActivityForResult(cameraIntent, ATTACHMENT_TYPE_IMAGE_CAPTURE)
    }

    /**
     * Ignores any result that is not RESULT_OK; otherwise it hides the keyboard and routes by
     * request code: 88 contacts, the camera code, 6 gallery.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.logger("Attached Text= $requestCode")
        if (resultCode == Activity.RESULT_OK) {
            try {
                this.window.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (requestCode == 88) {
                // The returned selection replaces the old one, and the recipient lists are rebuilt
                // from it.
                selectedContacts = data?.getSerializableExtra("selectedContacts") as ArrayList<Any>
                findViewById<MaterialButton>(R.id.textSelectedContacts).text =
                    "Selected contacts : " + selectedContacts.size
                sortContacts(selectedContacts)
            } else if (requestCode == ATTACHMENT_TYPE_IMAGE_CAPTURE) {
                try {
                    val file = PreferenceManagerKt.getCameraURI(this)
                    // Without write permission it only asks for it with request code 3, and the
                    // photo is not added on this pass.
                    if (ContextCompat.checkSelfPermission(
                            this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        Logger.logger("Attached Text= $file")
                        // Permission is not granted
                        ActivityCompat.requestPermissions(
                            this, arrayOf(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            ),
                            3
                        )
                    } else {
                        // Permission has already been granted
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            BitmapUtils.scanFile(this, file.toString())
                        } else {
                            imageFilePath = BitmapUtils.compressImage(file.toString(), this)
                            BitmapUtils.scanFile(this, imageFilePath)
                        }

                        // A one-item list is passed, so a capture replaces any earlier attachments
                        // of the same kind instead of adding to them.
                        val filePath = ArrayList<String>()
                        filePath.add(imageFilePath)
                        setImagesToGrid(filePath, false, isResolutionMedia)
                        Logger.logger("filePath =1 $imageFilePath")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(
                        this,
                        resources.getString(R.string.please_try_again),
                        Toast.LENGTH_SHORT
                    )
                        .show()
                }

            } else if (requestCode == 6) {
                // A path already inside the app's image folder is used as is; any other is
                // compressed, the compressed path is used and the original is scanned.
                val paths = data!!.getStringArrayListExtra("all_path")
                val textTemp = data.getStringExtra("TEXT")
                Logger.logger("Attached Text=$textTemp")
                if (paths != null) {
                    try {
                        if (paths.size > 0) {
                            val filePath = ArrayList<String>()
                            for (i in 0 until paths.size) {
                                val path = paths[i]
                                if (path.contains(
                                        Environment.getExternalStorageDirectory()
                                            .toString() + "/School Diary/Media/School Diary Images/"
                                    )
                                ) {
                                    filePath.add(path)
                                } else {
                                    filePath.add(BitmapUtils.compressImage(path, this))
                                    BitmapUtils.scanFile(this, path)
                                }
                            }
                            Logger.logger("filePath = " + Gson().toJson(filePath))
                            if (filePath.size > 0) {
                                setImagesToGrid(filePath, false, isResolutionMedia)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        Toast.makeText(
                            this,
                            resources.getString(R.string.please_try_again),
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    }

                }
            }
        }
    }

    /**
     * Shows the incident or resolution grid and sizes it by count at 350 per row of up to three,
     * capped at 1400. For example, 5 paths give 700 and 12 give 1400; 9 matches 7..9 first, and an
     * empty list leaves the height unchanged.
     */
    private fun setImagesToGrid(
        paths: ArrayList<String>,
        isUrl: Boolean,
        isResolution: Boolean
    ) {
        if (isResolution) {
            findViewById<GridView>(R.id.gridViewResolution).visibility = View.VISIBLE
            val layParam = findViewById<GridView>(R.id.gridViewResolution).layoutParams
            when (paths.size) {
                in 1..3 -> layParam.height = 350
                in 4..6 -> layParam.height = 700
                in 7..9 -> layParam.height = 1050
                in 9..Int.MAX_VALUE -> layParam.height = 1400
            }
            val adapter = DaycareGridPhotoPostAdapter(this, paths)
            findViewById<GridView>(R.id.gridViewResolution).setLayoutParams(layParam)
            findViewById<GridView>(R.id.gridViewResolution).setAdapter(adapter)
            adapter.notifyDataSetChanged()

        } else {
            findViewById<GridView>(R.id.gridViewIncidentAttachments).visibility = View.VISIBLE
            val layParam = findViewById<GridView>(R.id.gridViewIncidentAttachments).layoutParams
            when (paths.size) {
                in 1..3 -> layParam.height = 350
                in 4..6 -> layParam.height = 700
                in 7..9 -> layParam.height = 1050
                in 9..Int.MAX_VALUE -> layParam.height = 1400
            }
            val adapter = DaycareGridPhotoPostAdapter(this, paths)
            findViewById<GridView>(R.id.gridViewIncidentAttachments).setLayoutParams(layParam)
            findViewById<GridView>(R.id.gridViewIncidentAttachments).setAdapter(adapter)
            adapter.notifyDataSetChanged()
        }
        // Preview on tap is only wired in edit mode, and it uses the attachment lists (via
        // convertToMediaDetails) rather than the shown paths.
        if (isEdit) {
            findViewById<GridView>(R.id.gridViewIncidentAttachments).setOnItemClickListener { _, _, position, _ ->
                val ft: FragmentTransaction = supportFragmentManager.beginTransaction()
                val imagePreviewFragment: ImagePreviewFragment =
                    ImagePreviewFragment(
                        position,
                        convertToMediaDetails(incidentAttachments)
                    )
                imagePreviewFragment.show(ft, "ImagePreviewFragment")
            }
            findViewById<GridView>(R.id.gridViewResolution).setOnItemClickListener { _, _, position, _ ->
                val ft: FragmentTransaction = supportFragmentManager.beginTransaction()
                val imagePreviewFragment: ImagePreviewFragment =
                    ImagePreviewFragment(
                        position,
                        convertToMediaDetails(resolutionAttachments)
                    )
                imagePreviewFragment.show(ft, "ImagePreviewFragment")
            }
        }
        // Only local files are encoded; the target list follows the isResolutionMedia field that
        // was set before the picker opened.
        if (!isUrl) {
            if (isResolutionMedia) resolutionAttachments = convertToBase64(paths)
            else incidentAttachments = convertToBase64(paths)
        }
    }

    /**
     * Maps each attachment to MediaDetails with the file name from its media, the URL from
     * mediaPath and a fixed "image/jpg" type.
     */
    private fun convertToMediaDetails(documents: ArrayList<IncidentAttachment>): ArrayList<MediaDetails> {
        val details: ArrayList<MediaDetails> =
            ArrayList()
        documents.forEach {
            val mediaDetails =
                MediaDetails()
            mediaDetails.fileName = it.media?.fileName
            mediaDetails.mediaUrl = it.mediaPath
            mediaDetails.type = "image/jpg"
            details.add(mediaDetails)
        }
        return details
    }

    /**
     * Reads each file whole in 1 KB chunks into memory and wraps its Base64 text in an
     * IncidentAttachment with the file name and "image/jpg". A missing or unreadable file ends the
     * loop, and only the attachments built before it are returned.
     */
    private fun convertToBase64(filePaths: ArrayList<String>): ArrayList<IncidentAttachment> {

        val myBitmapArray: ArrayList<IncidentAttachment> =
            ArrayList()
        try {
            val iterator = filePaths.iterator()
            while (iterator.hasNext()) {
                val filePath = iterator.next()
                val media = IncidentMedia()
                val attachment = IncidentAttachment()
                val file = File(filePath)
                val inputStream = FileInputStream(file)
                val bos = ByteArrayOutputStream()
                val buffer = ByteArray(1024)

                var readNum: Int
                while (inputStream.read(buffer).also { readNum = it } != -1) {
                    bos.write(buffer, 0, readNum)
                }

                // Base64.DEFAULT wraps the output with line breaks, so the payload string contains
                // newlines.
                val base64 = Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT)
                inputStream.close()
                Logger.logger("file.getName() = " + file.name)
                media.fileName = file.name
                media.mimeType = "image/jpg"
                media.stream = base64
                attachment.media = media
                myBitmapArray.add(attachment)
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        return myBitmapArray

    }

}
