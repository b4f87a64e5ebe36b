/*
 * An Android screen that splits attendance records into absent and present groups, shows them as
 * two tabs of a ViewPager, and posts the records when the user submits. onCreate reads the
 * records, date and ids from the intent extras, groups each record by its attendance_Mode, builds
 * or reuses the two tab fragments, and wires the menu and buttons. submitAttendanceData turns the
 * records into JSON and hands them to a background task. The isAttendanceLoading flag blocks a
 * second post until postAttendanceListener reports success or error. Success returns RESULT_OK and
 * finishes the screen, while an error shows a dialog whose OK button finishes it with
 * RESULT_CANCELED.
 */
package com.rennonor.SchoolDiary.activity.v3

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager

import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.rey.material.widget.ProgressView
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.activity.BaseActivity
import com.rennonor.SchoolDiary.adapter.ViewPagerAdapter
import com.rennonor.SchoolDiary.async.AttendanceTask
import com.rennonor.SchoolDiary.async.TaskExecutor
import com.rennonor.SchoolDiary.fragments.ChildrenAttendanceReviewFragment
import com.rennonor.SchoolDiary.listener.CustomListener
import com.rennonor.SchoolDiary.pojo.AttendanceResponse
import com.rennonor.SchoolDiary.pojo.ChildrenAttendanceList
import com.rennonor.SchoolDiary.services.models.PeriodResponse
import com.rennonor.SchoolDiary.util.Dialogs
import com.rennonor.SchoolDiary.util.IOUtils
import com.rennonor.SchoolDiary.util.Logger

import java.util.Calendar

class AttendanceReviewActivity : BaseActivity() {
    private lateinit var presentChildrenFragment: ChildrenAttendanceReviewFragment
    private lateinit var absentChildrenFragment: ChildrenAttendanceReviewFragment
    private lateinit var viewPagerAdapter: ViewPagerAdapter
    /**
     * Filled once in onCreate with the records whose mode is 0 or 4; the first tab shows it and
     * its size goes into that tab's title.
     */
    private val absentChildren = ArrayList<ChildrenAttendanceList>()
    internal var presentChildren = ArrayList<ChildrenAttendanceList>()
    private lateinit var progressView: ProgressView
    /**
     * Passed to the post task as it stands; nothing in this class changes it from false.
     */
    private var isAttendancePut = false
    /**
     * Set just before a post starts and cleared in both listener callbacks, so at most one post
     * from this screen runs at a time.
     */
    private var isAttendanceLoading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.attendance_review_activity)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = resources.getString(R.string.review)
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.btn_back)

        progressView = findViewById(com.rennonor.npsdiary.R.id.progressView)
        val viewPager = findViewById<ViewPager>(com.rennonor.npsdiary.R.id.viewPager)
        val fragmentManager = supportFragmentManager
        viewPagerAdapter = ViewPagerAdapter(fragmentManager)
        val tabLayout = findViewById<TabLayout>(com.rennonor.npsdiary.R.id.tabs)
        tabLayout.setupWithViewPager(viewPager)


        // Stays an empty list when the intent has no "allPeriods" extra, so the fragments always
        // receive a list.
        var allPeriods = java.util.ArrayList<PeriodResponse>()

        // The caller must supply this extra; if it is missing the non-null cast throws and the
        // screen cannot open.
        val attendanceObject = intent.getSerializableExtra("attendanceObject") as ArrayList<AttendanceResponse>
        // A missing extra gives 0, which the calendar below reads as the epoch.
        val dateTime = intent.getLongExtra("dateTime", 0)

        if (intent.extras != null) {
            if (intent.extras!!.containsKey("allPeriods")) {

                allPeriods = intent.getSerializableExtra("allPeriods") as ArrayList<PeriodResponse>
            }
        }

        val gradeId = intent.getLongExtra("gradeId", 0L)
        val periodId = intent.getLongExtra("periodId", 0L)

        val dateCalendar = Calendar.getInstance()
        dateCalendar.timeInMillis = dateTime
        // Calendar.MONTH counts from zero, hence the +1, and no part is zero-padded, so month
        // index 2, day 5 gives "<year>-3-5".
        val currentDate = dateCalendar.get(Calendar.YEAR).toString() + "-" +
                (dateCalendar.get(Calendar.MONTH) + 1) + "-" +
                dateCalendar.get(Calendar.DAY_OF_MONTH)

        for (i in attendanceObject.indices) {
            // Modes 1, 2 and 3 count as present and modes 0 and 4 as absent; a record with any
            // other mode appears in neither tab. The child and its fullName are force-unwrapped,
            // so a record without them throws here.
            if (attendanceObject[i].attendance_Mode == 1L || attendanceObject[i].attendance_Mode == 3L
                    || attendanceObject[i].attendance_Mode == 2L) {
                presentChildren.add(ChildrenAttendanceList(attendanceObject[i].child!!.fullName!!,
                        attendanceObject[i].child!!.id,
                        attendanceObject[i].child!!.rollNumber))
            } else if (attendanceObject[i].attendance_Mode == 0L || attendanceObject[i].attendance_Mode == 4L) {
                absentChildren.add(ChildrenAttendanceList(attendanceObject[i].child!!.fullName!!,
                        attendanceObject[i].child!!.id,
                        attendanceObject[i].child!!.rollNumber))

            }
        }

        // After a rotation the pager shows the tabs that the system recreated, so the menu sorts
        // those.
        presentChildrenFragment = supportFragmentManager.findFragmentByTag("android:switcher:${viewPager.id}:1") as ChildrenAttendanceReviewFragment?
                ?: ChildrenAttendanceReviewFragment(1, gradeId, currentDate,
                presentChildren, allPeriods)
        // The lookups expect the absent tab at position 0 and the present tab at position 1, which
        // is the order setUpViewPager adds them in.
        absentChildrenFragment = supportFragmentManager.findFragmentByTag("android:switcher:${viewPager.id}:0") as ChildrenAttendanceReviewFragment?
                ?: ChildrenAttendanceReviewFragment(2, gradeId, currentDate,
                absentChildren, allPeriods)

        tabLayout.tabGravity = TabLayout.GRAVITY_FILL

        // Must run after both fragment fields are assigned, because setUpViewPager reads those
        // lateinit fields.
        setUpViewPager(viewPager)

        val submit_btn = findViewById<MaterialButton>(R.id.submitBtn)
        // Posts the full record list from the intent together with the date and period, not the
        // two grouped lists.
        submit_btn.setOnClickListener { submitAttendanceData(attendanceObject, dateTime, periodId) }
        val cancel_btn = findViewById<Button>(R.id.cancelBtn)
        cancel_btn.setOnClickListener{ finish() }
    }

    /**
     * Without a connection it only shows an alert and sends nothing; while a post is in flight,
     * further taps do nothing.
     */
    internal fun submitAttendanceData(attendances: ArrayList<AttendanceResponse>, dateTime: Long, periodId: Long) {
        if (!IOUtils.isConnectingToInternet(this)) {
            Dialogs.showDialogAlert(this, resources.getString(R.string.app_name),
                    resources.getString(R.string.please_check_your_internet))
        } else if (!isAttendanceLoading) {
            val request = IOUtils.AttendanceModelToAttendanceRequest(attendances, dateTime, periodId)

            val gson = Gson()
            val attendanceJson = gson.toJson(request)

            // The flag is raised before the task is queued, so a tap during the request is
            // ignored.
            isAttendanceLoading = true
            progressView.start()
            progressView.visibility = View.VISIBLE
            TaskExecutor.execute(AttendanceTask.PostAttendance(this, postAttendanceListener, attendanceJson, isAttendancePut, loggedInUserId))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_attendance_review, menu)
        return true
    }

    private fun setUpViewPager(viewPager: ViewPager) {
        // Page changes need no handling; the listener callbacks are deliberately empty.
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
            }
        })
        // The titles carry fixed counts taken at creation, for example three absent records give
        // "<absent text> - 3".
        viewPagerAdapter.addFragment(absentChildrenFragment, resources.getString(R.string.absent) + " - " + absentChildren.size)
        viewPagerAdapter.addFragment(presentChildrenFragment, resources.getString(R.string.present) + " - " + presentChildren.size)
        viewPager.adapter = viewPagerAdapter
    }

    /**
     * onDataSetChange(true) orders both tabs by roll number and false orders them by name; both
     * fragments are always sorted together. Every item returns true, including unhandled ones.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.by_name -> {
                presentChildrenFragment.onDataSetChange(false)
                absentChildrenFragment.onDataSetChange(false)
            }

            R.id.by_roll_no -> {
                presentChildrenFragment.onDataSetChange(true)
                absentChildrenFragment.onDataSetChange(true)
            }

            android.R.id.home -> finish()
        }
        return true
    }

    /**
     * Both callbacks clear the loading flag and hide the progress view before reporting the
     * result, so a failed post can be retried with the submit button.
     */
    private val postAttendanceListener = object : CustomListener.AttendancePostListener {
        override fun onError(msg: String?) {

            isAttendanceLoading = false
            progressView.stop()
            progressView.visibility = View.GONE
            showError(msg)
        }

        // run makes the callback return the Unit from finish; the RESULT_OK set just before finish
        // is what the caller receives.
        override fun onSuccess(postAttendance: String) = run {
            Logger.logger("postAttendanceListener = $postAttendance")
            isAttendanceLoading = false
            Toast.makeText(applicationContext, resources.getString(R.string.attendance_saved),
                    Toast.LENGTH_LONG).show()
            progressView.stop()
            progressView.visibility = View.GONE
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
    /**
     * A null message falls back to the generic error text. Pressing OK sets RESULT_CANCELED and
     * finishes, so the caller does not get RESULT_OK after a failed post.
     */
    protected fun showError(message: String?) {

        val error = message
                ?: resources.getString(R.string.oops_something_went_wrong_please_try_again_later)

        val alertDialog = AlertDialog.Builder(this).setPositiveButton(resources.getString(R.string.ok), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
        }).create()
        alertDialog.setTitle(resources.getString(R.string.app_name))
        alertDialog.setMessage(error)
        alertDialog.show()
    }
}
