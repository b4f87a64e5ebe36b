/*
 * Lets the user pick daycare activities for a child on a given date, set an optional time, and
 * then choose which children receive the entry. onCreate registers observers on the view model's
 * LiveData before initUI and initData request the activity list. The activities observer builds
 * the adapter, and startNextActivity later reads its selections. The Next action collects the age
 * groups common to all chosen activities and opens the child selector for a result.
 * onActivityResult then posts the entries, and the success or error observers hide the progress
 * view and either finish shortly afterwards or show the error.
 */
package com.rennonor.SchoolDiary.activity.v2

import android.app.Activity
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rey.material.widget.ProgressView
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.activity.BaseActivity
import com.rennonor.SchoolDiary.adapter.DayCareAddActivityAdapter
import com.rennonor.SchoolDiary.models.DayCareActivityModel
import com.rennonor.SchoolDiary.util.Common
import com.rennonor.SchoolDiary.util.DateUtils
import com.rennonor.SchoolDiary.util.Logger
import com.rennonor.SchoolDiary.viewmodels.DayCareAddActivityViewModel
import com.rennonor.SchoolDiary.toJson

import java.util.Calendar
import java.util.TimeZone

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DayCareAddActivityActivity : BaseActivity(), CoroutineScope {
    /**
     * Holds the time label's text, or an empty string after the time is removed.
     */
    private var multipleEntryTime: String? = null
    /**
     * Read from the "child_id" extra and defaults to 0 when the extra is absent.
     */
    private var childId: Long = 0
    /**
     * Starts with only childId and is replaced by the list returned from the child selector.
     */
    private lateinit var _selectedChildIds: ArrayList<Long>
    private var gradeId: Long = 0
    /**
     * Set from getChildById; only a value above 0 turns on the age-based ordering in
     * startNextActivity.
     */
    private var childAge = 0
    private lateinit var recyclerView: RecyclerView
    private lateinit var daycareAddActivityAdapter: DayCareAddActivityAdapter
    private lateinit var dayCareViewModel: DayCareAddActivityViewModel
    private lateinit var progressView: ProgressView
    private lateinit var context: Context
    private lateinit var llOuter: LinearLayout
    private lateinit var llInner: LinearLayout
    /**
     * Holds the entry date; its millis come from the "DateIntent" extra, so a missing extra gives
     * the epoch.
     */
    private lateinit var dateTime: Calendar
    private lateinit var tvTimeValue: TextView
    private lateinit var removeTime: com.rey.material.widget.Button
    /**
     * Main plus a SupervisorJob runs launched coroutines on the UI thread, and a failing child
     * does not cancel the other children.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + sJob
    val sJob = SupervisorJob()

    /**
     * Runs before onCreate, so vector drawables loaded from resources are available to every view
     * this screen inflates.
     */
    init {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.daycare_add_activity_activity)
        context = this
        dayCareViewModel = ViewModelProviders.of(this).get(DayCareAddActivityViewModel::class.java)
        // The observer touches recyclerView, which initUI assigns; LiveData delivers only once the
        // lifecycle is started, after onCreate has returned.
        dayCareViewModel.activities.observe(this, Observer<ArrayList<DayCareActivityModel>> { arrayList ->
            Logger.logger("ArrayList ${arrayList?.toJson()}")
            // Each emission creates a new adapter, which discards any earlier selections; a null
            // list would throw at the non-null assertion.
            daycareAddActivityAdapter = DayCareAddActivityAdapter(this, arrayList!!)
            recyclerView.adapter = daycareAddActivityAdapter
            daycareAddActivityAdapter.notifyDataSetChanged()
        })
        dayCareViewModel.onSuccessResponse.observe(this, Observer {
            progressView.stop()
            progressView.visibility = View.GONE
            // Show success message and navigate back after a short delay
            println("Data successfully posted")
            Toast.makeText(context, "New Entry Entered", Toast.LENGTH_LONG).show()
            // Waits 500 ms before finishing so the toast appears first; onDestroy cancels this if
            // the activity goes away earlier.
            launch {
                delay(500)
                finish()
            }
            // Undoes the INVISIBLE state that onActivityResult set before posting.
            llInner.visibility = View.VISIBLE
        })
        dayCareViewModel.onErrorResponse.observe(this, Observer { error ->
            // Show error message
            progressView.stop()
            progressView.visibility = View.GONE
            llInner.visibility = View.VISIBLE
            Toast.makeText(context, error, Toast.LENGTH_LONG).show()
        })
        initUI()
        // initUI has already asked for the same list, so loadActivities runs twice with the same
        // ids.
        initData()
    }

    private fun initData()
    {
        dayCareViewModel.loadActivities(
            loggedInUserId, childId
        )
    }

    private fun initUI() {
        Common.showActionBar(this, resources.getString(R.string.add_activity), null)
        _selectedChildIds = ArrayList()
        progressView = ProgressView(context)
        dateTime = Calendar.getInstance()
        dateTime.timeZone = TimeZone.getDefault()
        val epochDay = intent.getLongExtra("DateIntent", 0)
        dateTime.timeInMillis = epochDay
        llOuter = findViewById(R.id.llOuter)
        llInner = findViewById(R.id.llInner)
        recyclerView = findViewById(R.id.recyclerView)
        val layoutManager = LinearLayoutManager(this)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = layoutManager
        progressView = findViewById(R.id.progressView)
        tvTimeValue = findViewById(R.id.tvTimeValue)
        removeTime = findViewById(R.id.removeTime)
        childId = intent.getLongExtra("child_id", 0)
        gradeId = intent.getLongExtra("gradeId", 0)
        dayCareViewModel.loadActivities(
            loggedInUserId, childId
        )
        // Called synchronously, and its return value is kept as the child's age for later sorting.
        childAge = dayCareViewModel.getChildById(loggedInUserId,childId)
        _selectedChildIds.add(childId)
        tvTimeValue.text = DateUtils.currentSystemTimeForDayCare(context)
        // Starts at the current system time, formatted for daycare.
        multipleEntryTime = tvTimeValue.text as String
        tvTimeValue.setOnClickListener { chooseTime(tvTimeValue) }
        removeTime.setOnClickListener {
            // This placeholder text marks "no time"; onActivityResult compares against it and
            // sends an empty time.
            tvTimeValue.text = context.resources.getString(R.string.day_care_selete)
            multipleEntryTime = ""
        }

    }

    private fun chooseTime(time: TextView?) {
        // Converts the 12-hour label to 24-hour form and extracts the hour and minute to preset
        // the picker; the false argument shows the dialog in 12-hour mode.
        val dateHour = DateUtils.getHoursORMinutes(DateUtils.format12TO24(time?.text.toString()), Calendar.HOUR_OF_DAY)
        val dateMinute = DateUtils.getHoursORMinutes(DateUtils.format12TO24(time?.text.toString()), Calendar.MINUTE)
        val tpd = TimePickerDialog(context, d, dateHour, dateMinute, false)
        tpd.show()
    }

    /**
     * Converts the picker's 24-hour values back to the 12-hour label that chooseTime and
     * onActivityResult read.
     */
    internal var d = TimePickerDialog.OnTimeSetListener { view, hour, minute ->
        val time = DateUtils.format24TO12(hour, minute)
        tvTimeValue.text = time
        multipleEntryTime = tvTimeValue.text  as String
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_next_button, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
            R.id.action_next_button -> {
                startNextActivity()
            }
        }
        // Returns true for every item, so the event is treated as consumed even when no branch
        // matched.
        return true
    }
    /**
     * Nothing happens until the activities LiveData has emitted at least once, since
     * daycareAddActivityAdapter is only assigned in that observer.
     */
    private fun startNextActivity() {
        if (!::daycareAddActivityAdapter.isInitialized) return
        // Keeps the source items whose value appears in the adapter's selected set, in source
        // order.
        val selectedActivities = daycareAddActivityAdapter.activitiesSource.filter { activity ->
            daycareAddActivityAdapter.selectedActivities.contains(activity.value)
        }
        if (selectedActivities.isNotEmpty()) {
            val allAgeGroups = selectedActivities.flatMap { activity -> activity.ageGroups }
            val groupedAgeGroups = allAgeGroups.groupBy { it }
            // Age groups shared by every selected activity
            val intersectedAgeGroups = groupedAgeGroups.filterValues { it.size == selectedActivities.size }.map { it.key }
            val intent = Intent().apply {
                setClass(this@DayCareAddActivityActivity, DayCareFilteredChildSelectorActivity::class.java)
                putExtra("child_list", _selectedChildIds)
                putExtra("tag_ids", "multiple_child")
                putExtra("childAge", childAge)
            }
            if (childAge > 0) {
                // Groups matching the child's age come first
                Logger.logger("sortedGroups: ${intersectedAgeGroups.sortedWith(compareBy { if (it.minAge <= childAge && it.maxAge >= childAge) 0 else 1 }).toJson()}")
                // The sort is stable: groups with minAge ≤ childAge ≤ maxAge get key 0 and move to
                // the front, and the rest keep their order. For example, with age 3, [4–6, 2–4]
                // becomes [2–4, 4–6].
                intent.putExtra("filteredData", intersectedAgeGroups.sortedWith(compareBy { if (it.minAge <= childAge && it.maxAge >= childAge) 0 else 1 }).toJson())
            } else {
                intent.putExtra("filteredData", intersectedAgeGroups.toJson())
            }
            // Request code 1 is used, but onActivityResult does not check it, so any RESULT_OK
            // reply is handled here.
            startActivityForResult(intent, 1)
        } else {
            Toast.makeText(this, "No activity selected", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or other results are ignored and leave the screen unchanged.
        if (resultCode == Activity.RESULT_OK) {
            this.llInner.visibility = View.INVISIBLE
            // The reply must carry "child_list" as a serializable list of ids, because the cast is
            // unchecked.
            var selectedIDs = data?.getSerializableExtra("child_list") as ArrayList<Long>
            _selectedChildIds = selectedIDs
            when(_selectedChildIds.size)
            {
                // When no student is selected it stays on the Add Entry screen
                0 -> {
                    this.llInner.visibility = View.VISIBLE
                    progressView.stop()
                    progressView.visibility = View.GONE
                    Toast.makeText(this, "No child selected. Please select at least one child", Toast.LENGTH_SHORT).show()
                }
                // When Single Student is Selected then it will Enter Entry.
                // When Multiple Student is Selected then it will Enter Entry.
                else -> {
                    progressView.visibility = View.VISIBLE
                    progressView.start()
                    // Sends an empty time when the placeholder is showing; otherwise it sends the
                    // 12-hour label as shown.
                    val timeOfEntry = if (tvTimeValue.text.toString() == this.context.resources.getString(R.string.day_care_selete)) "" else tvTimeValue.text.toString()
                    val dateOfEntry = DateUtils.getDaycareDate(dateTime)
                    // Posts one entry per selected child with the adapter's selected activity
                    // values; the outcome comes back through onSuccessResponse or onErrorResponse.
                    dayCareViewModel.postActivities(loggedInUserId, _selectedChildIds,dateOfEntry,timeOfEntry,daycareAddActivityAdapter.selectedActivities)
                }
            }
            // The adapter is read here without the isInitialized check, so this line needs the
            // activities list to have loaded.
            val bla = "selectedIDs = $" + _selectedChildIds.size + " " + DateUtils.getDaycareDate(dateTime) + " " + tvTimeValue.text.toString() + " " +
                    daycareAddActivityAdapter.selectedActivities
            Logger.logger(bla)
        }
    }

    override fun onDestroy() {
        // Cancels pending children, such as the delayed finish, while sJob itself stays active.
        sJob.cancelChildren()
        super.onDestroy()
    }

}
