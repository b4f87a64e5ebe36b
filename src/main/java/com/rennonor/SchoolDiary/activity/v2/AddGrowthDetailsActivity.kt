/*
 * Lets a user record a child's height, weight and date, and posts them as a GrowthResponse.
 * onCreate reads the Child from the intent extra and fills the date label with today's date.
 * Tapping the calendar, height or weight rows opens a Caldroid picker or an input dialog, which
 * writes its result into the dateShow, heightShow and weightShow labels. The update menu action
 * reads those labels back, builds growthResponse and calls postMethod. postMethod runs
 * growthTask.postGrowthResponse in a main-thread coroutine and finishes the activity when the
 * result is true.
 */
package com.rennonor.SchoolDiary.activity.v2

import android.app.Dialog
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.rey.material.widget.ProgressView
import com.roomorama.caldroid.CaldroidFragment
import com.roomorama.caldroid.CaldroidListener
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.pojo.Child
import com.rennonor.SchoolDiary.services.models.GrowthResponse
import com.rennonor.SchoolDiary.tasks.GGrowthTask
import com.rennonor.SchoolDiary.util.DateUtils
import com.rennonor.SchoolDiary.util.Logger
import java.util.Calendar
import java.util.Date
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * Acts as its own click listener for the calendar, height and weight rows, and as the coroutine
 * scope for posting, so every launch here is a child of sJob.
 */
class AddGrowthDetailsActivity : AppCompatActivity(),
    View.OnClickListener, CoroutineScope {

    /**
     * Shown when the update action starts and hidden again on every outcome: missing input, server
     * success or server failure.
     */
    lateinit var progressView: ProgressView
    /**
     * Set in onCreate from the "child_details" extra. Its id becomes the first GrowthResponse
     * argument (logged later as childId) and its names become the toolbar title.
     */
    lateinit var children: Child
    /**
     * Holds the last accepted calendar date in server format. It starts as "" so onSelectDate can
     * tell that no date has been accepted yet.
     */
    lateinit var dateTime: String

    /**
     * Resolved when the activity is constructed, before onCreate. This needs the application
     * object to be an AppRennonor.
     */
    private var growthTask: GGrowthTask =
        (AppRennonor.getAppContext() as AppRennonor).dataTasksComponent.growthTask

    /**
     * Recreated by each showCalendar call, so listener always dismisses the most recently shown
     * picker.
     */
    lateinit var dialogCaldroidFragment: CaldroidFragment
    lateinit var navMore: MenuItem
    /**
     * A SupervisorJob, so a failing post coroutine does not cancel sJob or later launches.
     * onDestroy cancels only its children.
     */
    val sJob: Job = SupervisorJob()

    /**
     * Assigned in onOptionsItemSelected just before postMethod reads it. Calling postMethod before
     * any assignment would throw UninitializedPropertyAccessException.
     */
    lateinit var growthResponse: GrowthResponse

    /**
     * Launches run on the main thread, so post results can update views and show toasts directly.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + sJob

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.growth_entry_lay)
        progressView = findViewById(com.rennonor.npsdiary.R.id.progressView)
        dateTime = ""
        // The cast throws if the extra is absent or is not a Child, so callers must always supply
        // it.
        children = intent.getSerializableExtra("child_details") as Child
        val toolbar = findViewById<Toolbar>(com.rennonor.npsdiary.R.id.toolbar)
        toolbar.title = children.firstName + " " +
                children.lastName
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        // Today's date goes through getCommentDate, the same formatter onSelectDate uses, so the
        // label has one format whichever way the date was set.
        val currentDate = Calendar.getInstance()
        val currentDateservertime =
            DateUtils.getCommentDate(currentDate.time.toString())

        Logger.logger(
            "Date current :- " +
                    DateUtils.getFeesDate(currentDateservertime.toString())
        )
        // This local shadows the dateTime property, which stays "" until a calendar pick is
        // accepted.
        val dateTime = findViewById<TextView>(R.id.dateShow)
        dateTime.text = currentDateservertime
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
        }

        // Separate from the home check above. Home finishes the activity and still falls through
        // to return true.
        when (item.itemId) {
            R.id.action_update -> {
                // The progress indicator starts before validation, so the branch that posts
                // nothing must stop and hide it again.
                progressView.start()
                progressView.visibility = View.VISIBLE

                // "-- Select --" marks a value that has not been entered yet
                if (!findViewById<TextView>(R.id.heightShow).text.toString().equals("-- Select --") &&
                    !findViewById<TextView>(R.id.weightShow).text.toString().equals("-- Select --")) {

                    val height : Double = findViewById<TextView>(R.id.heightShow).text.toString().toDouble()
                    val weight : Double = findViewById<TextView>(R.id.weightShow).text.toString().toDouble()
                    val rollNumber = children.id
                    val date: String = findViewById<TextView>(R.id.dateShow).text.toString()

                    growthResponse = GrowthResponse(
                        rollNumber,
                        1002,
                        height,
                        weight,
                        date
                    )

                    postMethod()

                } else if (findViewById<TextView>(R.id.heightShow).text.toString().equals("-- Select --") &&
                    findViewById<TextView>(R.id.weightShow).text.toString().equals("-- Select --")) {

                    Toast.makeText(this, "Please enter height and weight", Toast.LENGTH_LONG).show()
                    progressView.stop()
                    progressView.visibility = View.GONE

                }else if (findViewById<TextView>(R.id.heightShow).text.toString().equals("-- Select --") &&
                    !findViewById<TextView>(R.id.weightShow).text.toString().equals("-- Select --")) {

                    val height : Double = 0.0
                    val weight : Double = findViewById<TextView>(R.id.weightShow).text.toString().toDouble()
                    val rollNumber = children.id
                    val date: String = findViewById<TextView>(R.id.dateShow).text.toString()

                    growthResponse = GrowthResponse(
                        rollNumber,
                        1002,
                        height,
                        weight,
                        date
                    )

                    postMethod()

                } else if (!findViewById<TextView>(R.id.heightShow).text.toString().equals("-- Select --") &&
                    findViewById<TextView>(R.id.weightShow).text.toString().equals("-- Select --")) {

                    val height : Double = findViewById<TextView>(R.id.heightShow).text.toString().toDouble()
                    val weight: Double = 0.0
                    val rollNumber = children.id
                    val date: String = findViewById<TextView>(R.id.dateShow).text.toString()

                    growthResponse = GrowthResponse(
                        rollNumber,
                        1002,
                        height,
                        weight,
                        date
                    )

                    postMethod()
                }
            }
        }

        // Every item counts as handled, including ids this method does not match.
        return true
    }

    private fun postMethod() {
        launch {
            // Reads the field, so it sees the growthResponse built by the branch that called
            // postMethod.
            Logger.logger("GrowthResponse \n " + growthResponse.childId)
            val headers = growthTask.postGrowthResponse(growthResponse)
            // Only a result equal to true counts as success and closes the screen. Any other
            // result keeps the user here with the entered values.
            if(headers == true) {
                progressView.visibility = View.INVISIBLE
                progressView.stop()

                Logger.logger("headers =  " + headers)
                finish()
            } else {
                Toast.makeText(this@AddGrowthDetailsActivity, "Server Error ..", Toast.LENGTH_SHORT).show()
                progressView.visibility = View.INVISIBLE
                progressView.stop()
            }
        }
    }

    /**
     * menu_loader supplies the action_update item that onOptionsItemSelected handles.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_loader, menu)
        return true
    }

    private fun showCalendar() {
        // A new fragment is built each time and wired to listener before it is shown.
        dialogCaldroidFragment = CaldroidFragment()
        dialogCaldroidFragment.caldroidListener = listener
        dialogCaldroidFragment.show(
            supportFragmentManager,
            "Caldroid Calendar Fragment"
        )
    }

    override fun onClick(v: View) {
        val id = v.id
        if (id == R.id.ll_calendar) {
            showCalendar()
        } else if (id == R.id.ll_Height) {
            // Height and weight share body_measurement_dialog. Each branch makes visible only its
            // own section and submit button.
            val dialog = Dialog(this)
            dialog.setContentView(R.layout.body_measurement_dialog)
            dialog.setTitle("Height")
            val toolbarDialog = dialog.findViewById<Toolbar>(R.id.toolbarDialog)
            toolbarDialog.title = "Height"
            val height = dialog.findViewById<View>(R.id.submitBtnHeight) as Button
            val HeightEnter = dialog.findViewById<View>(R.id.heightEnter) as EditText
            val HeightDialog = dialog.findViewById<View>(R.id.heightDialog) as LinearLayout
            HeightDialog.visibility = View.VISIBLE
            height.visibility = View.VISIBLE
            height.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Only exactly empty text is rejected. Any other text is copied through, and
                    // it is parsed later by onOptionsItemSelected.
                    if (HeightEnter.text.toString().equals(""))

                        Toast.makeText(
                            this@AddGrowthDetailsActivity,
                            "Enter the height",
                            Toast.LENGTH_LONG
                        ).show()
                    else {
                        // Making the unit visible signals that a value was entered. The label text
                        // then replaces "-- Select --".
                        findViewById<TextView>(R.id.heightShow).text = HeightEnter.text
                        findViewById<TextView>(R.id.heightUnit).visibility = View.VISIBLE
                        dialog.dismiss()
                    }
                }
            })
            dialog.show()
        } else if (id == R.id.ll_Weight) {

            val dialog = Dialog(this)
            dialog.setContentView(R.layout.body_measurement_dialog)
            dialog.setTitle("Weight")
            val toolbarDialog = dialog.findViewById<Toolbar>(R.id.toolbarDialog)
            toolbarDialog.title = "Weight"
            val weight = dialog.findViewById<View>(R.id.submitBtnWeight) as Button
            val weightEnter = dialog.findViewById<View>(R.id.weightEnter) as EditText
            val WeightDialog = dialog.findViewById<View>(R.id.weightDialog) as LinearLayout
            WeightDialog.visibility = View.VISIBLE
            weight.visibility = View.VISIBLE
            weight.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Same check as for height: an empty field shows a toast and keeps the dialog
                    // open.
                    if (weightEnter.text.toString().equals(""))

                        Toast.makeText(
                            this@AddGrowthDetailsActivity,
                            "Enter the weight",
                            Toast.LENGTH_LONG
                        ).show()
                    else {
                        // The copied text replaces "-- Select --", which moves
                        // onOptionsItemSelected into one of its posting branches.
                        findViewById<TextView>(R.id.weightShow).text = weightEnter.text
                        findViewById<TextView>(R.id.weightUnit).visibility = View.VISIBLE
                        dialog.dismiss()
                    }
                }
            })
            dialog.show()
        }
    }

    val listener: CaldroidListener = object : CaldroidListener() {

        // Accepts only dates up to the current moment and writes the accepted date to the dateShow
        // label.
        override fun onSelectDate(date: Date?, view: View?) {
            val c = Calendar.getInstance()
            // Compares against this moment, so a date later than now is rejected. The picker stays
            // open, and dateTime keeps its previous value.
            if (date!!.compareTo(c.time) > 0) {
                Toast.makeText(
                    applicationContext,
                    resources.getString(R.string.please_select_current_or_previous_date),
                    Toast.LENGTH_SHORT
                ).show()
            } else {

                dateTime = DateUtils.getDateInServerFormat(date)
                dialogCaldroidFragment.dismiss()
            }
            // Example: if the first pick is tomorrow, dateTime is still "", so the method returns
            // and the label keeps today's date. If an earlier pick was accepted, a rejected pick
            // re-shows that earlier date.
            if (dateTime.isEmpty()) return
            // Converts the server-format string back to the display format used for the label in
            // onCreate.
            val dttime = DateUtils.getCommentDate(dateTime)
            val dateText = findViewById<TextView>(R.id.dateShow)
            dateText.text = dttime
        }
    }

    override fun onDestroy() {
        // Cancels a post still in flight, so its callback cannot touch views or call finish after
        // destruction.
        sJob.cancelChildren()
        super.onDestroy()
    }
}
