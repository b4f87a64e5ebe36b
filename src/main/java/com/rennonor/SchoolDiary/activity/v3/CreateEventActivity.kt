/*
 * Lets a user compose a calendar event for a date and a set of recipient IDs handed in through the
 * launching Intent, optionally with one attached file, and submits it to the server. The
 * attachment comes either from a document chooser or a camera capture; both return through
 * onActivityResult, which calls convertToAttachment to store the file as base64 in the attachment
 * field. The update menu action builds the Event and runs EventsTask.CreateEvent. addEventListener
 * then writes the returned event into the per-user cached event lists, bumps today's summary count
 * when needed, broadcasts a refresh and closes the screen.
 */
package com.rennonor.SchoolDiary.activity.v3

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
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
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.google.gson.Gson
import com.rey.material.widget.CheckBox
import com.squareup.picasso.Picasso
import com.rennonor.SchoolDiary.getCameraURI
import com.rennonor.SchoolDiary.getLanguage
import com.rennonor.SchoolDiary.setCameraURI
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.UserPreferenceManager
import com.rennonor.SchoolDiary.activity.BaseActivity
import com.rennonor.SchoolDiary.async.EventsTask
import com.rennonor.SchoolDiary.async.TaskExecutor
import com.rennonor.SchoolDiary.listener.CustomListener
import com.rennonor.SchoolDiary.pojo.Attachment
import com.rennonor.SchoolDiary.pojo.Event
import com.rennonor.SchoolDiary.util.BitmapUtils
import com.rennonor.SchoolDiary.util.Common
import com.rennonor.SchoolDiary.util.Constants
import com.rennonor.SchoolDiary.util.DateUtils
import com.rennonor.SchoolDiary.util.FileUtils
import com.rennonor.SchoolDiary.util.IOUtils
import com.rennonor.SchoolDiary.util.Logger

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Random

class CreateEventActivity : BaseActivity() {

    /**
     * Set in onCreateOptionsMenu and hidden by visibleProgressBar while a request runs, so it
     * stays null until the menu has been inflated.
     */
    private var menuUpdate: MenuItem? = null
    /**
     * Recipient IDs from the IDS extra, copied into event.ids on submit.
     */
    private var list: LongArray? = null
    private lateinit var context: Context
    /**
     * Start and end of the event in epoch milliseconds; each is 0 when its extra is absent.
     */
    private var startDateTime: Long = 0
    private var endDateTime: Long = 0
    /**
     * Only assigned when the update action passes validation, so addEventListener must not run
     * before that.
     */
    private lateinit var event: Event
    private lateinit var cal: Calendar
    /**
     * Chooses the title, the endpoint path segment ("/" + event_type, e.g. "/school") and which
     * cached list receives the new event.
     */
    private var event_type: String? = null
    /**
     * Kept across recreation through onSaveInstanceState, because on API 24+ the camera result
     * path relies on the value set in cameraFunction.
     */
    private lateinit var imageFilePath: String
    private var attachment: Attachment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_event)
        // Restores the pending camera file path if the activity was recreated while another app
        // was in front.
        savedInstanceState?.getString("imageFilePath")?.let { imageFilePath = it }

        context = this

        startDateTime = intent.getLongExtra("start_date", 0)
        endDateTime = intent.getLongExtra("end_date", 0)
        event_type = intent.getStringExtra("EVENT_TYPE")

        // Subtitle pattern for the start date, e.g. a start on 5 March shows "05 Mar".
        val s = SimpleDateFormat("dd MMM")
        list = intent.getLongArrayExtra("IDS")
        Logger.logger("list IDS = " + Gson().toJson(list))

        cal = Calendar.getInstance()
        cal.timeInMillis = startDateTime

        // English builds the title from the raw type string, e.g. "Create school Event". Other
        // languages use a string resource per known type, and an unrecognised type sets no title
        // at all.
        if (getLanguage(context) == "en") {
            Common.showActionBar(this, "Create " + event_type + " Event", s.format(cal.time))
        } else {
            when (event_type) {
                "parent" -> Common.showActionBar(this, resources.getString(R.string.create_parent_event), s.format(cal.time))
                "school" -> Common.showActionBar(this, resources.getString(R.string.create_school_event), s.format(cal.time))
                "grade" -> Common.showActionBar(this, resources.getString(R.string.create_grade_event), s.format(cal.time))
                "staff" -> Common.showActionBar(this, resources.getString(R.string.create_staff_event), s.format(cal.time))
            }
        }


        IOUtils.showKeyBoard(findViewById<View>(R.id.edtEventDescription) as EditText)

        val attachMediaText = findViewById<TextView>(R.id.attachMediaText)
        attachMediaText.setOnClickListener { uploadImageOnClick() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The lateinit check avoids an exception when no file has been chosen or captured yet.
        if (::imageFilePath.isInitialized) outState.putString("imageFilePath", imageFilePath)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_loader, menu)
        menuUpdate = menu.findItem(R.id.action_update)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            // Every item, handled or not, falls through to return true.
            android.R.id.home -> finish()

            R.id.action_update -> {

                val edtEventDescription = findViewById<EditText>(R.id.edtEventDescription)

                // A description needs at least two characters; a single character shows the toast
                // instead.
                if (edtEventDescription.text.toString().length > 1) {
                    event = Event()
                    event.dateTime = DateUtils.getDateOfBirthFormat(startDateTime)
                    event.endDateTime = DateUtils.getDateOfBirthFormat(endDateTime)

                    val edt_desc = findViewById<EditText>(R.id.edtEventDescription)
                    event.description = edt_desc.text.toString()

                    val checkBox = findViewById<CheckBox>(R.id.isHoliday)
                    event.isHoliday = checkBox.isChecked

                    // Attaches whatever convertToAttachment stored last; it is null if nothing was
                    // added or the read failed.
                    if (null != attachment) {
                        event.attachment = attachment
                    }

                    val ids = ArrayList<Long>()
                    // The IDS extra must have been supplied, since list is dereferenced with !!.
                    for (id in list!!) {
                        ids.add(id)
                    }
                    event.ids = ids
                    // Hides the update action so it cannot be tapped again while the request is in
                    // flight.
                    visibleProgressBar(true)
                    TaskExecutor.execute(EventsTask.CreateEvent(context, addEventListener, "/" + event_type, Gson().toJson(event), loggedInUserId, true))
                    // RESULT_OK is set as soon as the request is queued, before the server
                    // answers.
                    setResult(Activity.RESULT_OK)
                } else {
                    Toast.makeText(applicationContext, resources.getString(R.string.please_add_description), Toast.LENGTH_SHORT).show()
                }
            }
        }

        return true
    }

    /**
     * Server callback for CreateEvent. It relies on event and cal from the submission and on
     * forUserId to pick the matching user's preferences.
     */
    var addEventListener: CustomListener.ResponseListener = object : CustomListener.ResponseListener {
        override fun onSuccess(eventId: String, forUserId: Long) {

            visibleProgressBar(false)
            val userPreferenceManager = UserPreferenceManager.forUser(forUserId, context)
            val eventDetails = userPreferenceManager.eventDetails
            // Replaces the submitted date with the server-format date of the start day before the
            // event is copied into the local cache.
            event.dateTime = DateUtils.getDateInServerFormat(cal.time)
            // A status is set only when the module check passes: teachers get "pendingApproval",
            // everyone else "approved". Otherwise eventStatus keeps its default.
            if (Common.checkModule(context, "G7W64J", forUserId)) {
                if (userPreferenceManager.userRole == "teacher") {
                    event.eventStatus = "pendingApproval"
                } else {
                    event.eventStatus = "approved"
                }
            }


            // Any type other than school, grade or staff, including null, goes into parentEvents.
            // If eventDetails is null, nothing is added, but the null value is still written back
            // below.
            if (event_type == "school") {

                if (eventDetails != null) {
                    eventDetails.schoolEvents?.addAll(IOUtils.eventToSchoolEvent(event, eventId, cal))
                }
            } else if (event_type == "grade") {

                if (eventDetails != null) {
                    eventDetails.gradeEvents?.addAll(IOUtils.eventToGradeEvent(event, eventId, cal, forUserId))
                }
            } else if (event_type == "staff") {

                if (eventDetails != null) {
                    eventDetails.staffEvents?.addAll(IOUtils.eventToStaffEvents(event, eventId, cal, forUserId))
                }
            } else {

                if (eventDetails != null) {
                    eventDetails.parentEvents?.addAll(IOUtils.eventToParentEvents(event, eventId, cal, forUserId))
                }
            }
            Logger.logger("eventDetails = " + Gson().toJson(eventDetails))
            userPreferenceManager.setEventDetails(eventDetails)

            // The summary counter only counts events starting today; NEED_SUMMARY_REFRESH marks it
            // for reload elsewhere.
            if (android.text.format.DateUtils.isToday(cal.timeInMillis)) {
                val summary = userPreferenceManager.summary
                if (null != summary) {
                    summary.events = summary.events + 1
                    userPreferenceManager.summary = summary
                    Constants.NEED_SUMMARY_REFRESH = true
                }
            }
            // Broadcast with this action lets listening screens reload their events before this
            // one finishes.
            val intent = Intent()
            intent.action = "com.rennonor.refreshevent"
            sendBroadcast(intent)
            finish()
        }

        // Only the progress state is reset, so the user stays on the screen with the form intact
        // and can submit again.
        override fun onError(msg: String, forUserId: Long) {
            visibleProgressBar(false)
        }
    }

    /**
     * The progress indicator and the update action are always in opposite states.
     */
    private fun visibleProgressBar(isVisible: Boolean) {
        setSupportProgressBarIndeterminateVisibility(isVisible)
        menuUpdate?.isVisible = !isVisible
    }

    private fun browseDocuments() {
        val mimeTypes = arrayOf("image/*", "application/msword", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", // .doc & .docx
                "application/vnd.ms-powerpoint", "application/vnd.openxmlformats-officedocument.presentationml.presentation", // .ppt & .pptx
                "application/vnd.ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", // .xls & .xlsx
                "text/plain",
                "application/pdf")
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intent.type = if (mimeTypes.size == 1) mimeTypes[0] else "*/*"

            if (mimeTypes.isNotEmpty()) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            }
        } else {
            var mimeTypesStr = ""
            for (mimeType in mimeTypes) {
                mimeTypesStr += "$mimeType|"
            }
            mimeTypesStr = mimeTypesStr.substring(0, mimeTypesStr.length - 1)
            intent.type = mimeTypesStr
        }
        // Request code 9 routes the chosen document to the matching branch of onActivityResult.
        startActivityForResult(Intent.createChooser(intent, "ChooseFile"), 9)
    }

    private fun uploadImageOnClick() {
        // Create an alert builder
        val builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.choose_image_source))

        // Item 0 opens the document chooser, item 1 the camera, and any other index also opens the
        // document chooser without calling dismiss.
        builder.setItems(R.array.choose_attachment) { dialog, which ->
            when (which) {
                0 -> {
                    browseDocuments()
                    dialog.dismiss()
                }
                1 -> {
                    cameraFunction()
                    dialog.dismiss()
                }
                else -> browseDocuments()
            }
        }
        // create and show the alert dialog
        val dialog = builder.create()
        dialog.show()
    }

    private fun cameraFunction() {
        val r = Random()
        // Random suffix 0 to 99999 names the capture file, e.g. 4213 gives School_Diary_4213.jpg
        // under the app's media folder on external storage.
        val randomNumber = r.nextInt(100000)
        imageFilePath = Environment.getExternalStorageDirectory().toString() + "/School Diary/Media/School Diary Images/School_Diary_" + randomNumber + ".jpg"
        // From API 24 the camera app receives a content URI from the FileProvider authority; older
        // versions receive a plain file URI.
        val fileUri: Uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(this, "com.rennonor.npsdiary.provider", File(imageFilePath))
        } else {
            Uri.fromFile(File(imageFilePath))
        }
        // Persists the URI so the 1888 branch can read it back even if this activity is recreated.
        setCameraURI(fileUri.toString(), this)
        val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri)
        startActivityForResult(captureIntent, 1888)
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results are ignored entirely.
        if (resultCode == Activity.RESULT_OK) {
            try {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
            } catch (e: Exception) {
                e.printStackTrace()
            }


            when(requestCode){
                9 -> {
                    val uri = data?.data

                    // Without storage permission, the chosen document is not processed; only the
                    // permission request is made, with code 1.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
                    } else {
                        try {
                            // Resolves the content URI to a file system path, which is then read
                            // directly by convertToAttachment.
                            imageFilePath = FileUtils.getPath(this, uri)
                            Logger.logger("filePath isPdf = testingPath " + imageFilePath)
                            convertToAttachment(imageFilePath)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Logger.errorLog(e.stackTrace.toString())
                            Toast.makeText(context, resources.getString(R.string.please_try_again), Toast.LENGTH_SHORT).show()
                        }

                    }
                }

                1888 -> try {
                    // Reads back the URI saved by cameraFunction.
                    val uri = getCameraURI(this)

                    // Same permission gate as the document branch, using request code 3, and the
                    // capture is not attached in that case.
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this,
                                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 3)
                    } else {
                        // On API 24+ the photo stays at imageFilePath from cameraFunction and is
                        // only scanned. Older versions compress it first and switch imageFilePath
                        // to the path that compressImage returns.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            BitmapUtils.scanFile(this, uri.toString())
                        } else {
                            imageFilePath = BitmapUtils.compressImage(uri.toString(), this)
                            BitmapUtils.scanFile(this, imageFilePath)
                        }

                        // Uses the path chosen above; the URI itself is only used for scanning and
                        // compression.
                        convertToAttachment(imageFilePath)
                        Logger.logger("filePath =1 " + imageFilePath)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    Toast.makeText(this, resources.getString(R.string.please_try_again), Toast.LENGTH_SHORT).show()
                }

            }
        }
    }

    /**
     * Shows the attachment preview and reads the whole file into memory as base64. On a read
     * error, the attachment is cleared, the preview hidden, a toast shown and null returned.
     */
    private fun convertToAttachment(filePath: String): Attachment? {
        // The preview card is shown before reading, so the read-error branches must hide it again.
        val attachmentLayout = findViewById<CardView>(R.id.attachmentLayout)
        attachmentLayout.visibility = View.VISIBLE

        val mimeType = IOUtils.getMimeTypeFromPath(filePath)

        Logger.logger("file mimeType = $mimeType")

        val fileName = findViewById<TextView>(R.id.fileName)

        fileName.text = File(filePath).name

        // Only MIME strings containing "image/jpg" get a Picasso thumbnail. PDFs and every other
        // type hide the image view and show an icon instead.
        if (mimeType.contains("image/jpg")) {
            findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.image_placeholder)
            Picasso.get().load(File(filePath)).fit().centerInside().into(findViewById<ImageView>(R.id.attachmentImage))
        } else if (mimeType.contains("application/pdf")) {
            findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.vector_pdf)
            val attachmentImage = findViewById<ImageView>(R.id.attachmentImage)
            attachmentImage.visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.icon).setImageResource(IOUtils.getFileIcon(mimeType))
            val attachmentImage = findViewById<ImageView>(R.id.attachmentImage)
            attachmentImage.visibility = View.GONE
        }
        // A fresh Attachment replaces any earlier one, so only the most recent pick is kept.
        attachment = Attachment()
        try {
            val file = File(filePath)
            val fis = FileInputStream(file)
            val baos = ByteArrayOutputStream()

            // Copies the file in 1024-byte chunks until read returns -1. A 2500-byte file is read
            // as 1024, 1024 and 452 bytes.
            val buf = ByteArray(1024)
            var n = fis.read(buf)
            while (n != -1) {
                baos.write(buf, 0, n)
                n = fis.read(buf)
            }
            val bbyte = baos.toByteArray()

            // Base64 grows the data by about four thirds: 2500 bytes become 3336 characters, plus
            // the line breaks that DEFAULT inserts every 76 characters.
            val base64 = Base64.encodeToString(bbyte, Base64.DEFAULT)

            fis.close()
            Logger.logger("file.getName() = " + file.name)
            attachment?.let {
                it.fileName = file.name
                it.mimeType = mimeType
                it.stream = base64
            }
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            attachment = null
            attachmentLayout.visibility = View.GONE
            Toast.makeText(this, resources.getString(R.string.please_try_again), Toast.LENGTH_SHORT).show()
        } catch (e: IOException) {
            e.printStackTrace()
            attachment = null
            attachmentLayout.visibility = View.GONE
            Toast.makeText(this, resources.getString(R.string.please_try_again), Toast.LENGTH_SHORT).show()
        }

        // The callers ignore this value and rely on the attachment field that was set above.
        return attachment
    }

}
