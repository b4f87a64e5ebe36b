/*
 * Shows the daycare activities logged for one child on one date, read from a data task every time
 * the screen resumes. onCreate sets the layout, gets the view model and starts its load, then
 * initUI reads the child, grade and date extras from the launching intent and wires the toolbar,
 * list and add button. onResume queries entries by logged-in user, a fixed screen key, the
 * formatted date and the child id, then swaps them into the adapter and toggles the empty label.
 * The add button forwards the same extras to the add screen, so returning here triggers a fresh
 * query.
 */
package com.rennonor.SchoolDiary.activity.v2

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rey.material.widget.FloatingActionButton
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.activity.BaseActivity
import com.rennonor.SchoolDiary.adapter.DayCareActivitiesListAdapter
import com.rennonor.SchoolDiary.tasks.DaycareTask
import com.rennonor.SchoolDiary.util.DateUtils
import com.rennonor.SchoolDiary.util.Logger
import com.rennonor.SchoolDiary.viewmodels.DayCareActivitiesListViewModel

import kotlinx.android.synthetic.main.daycare_activities_list_activity.*

import java.util.Calendar
import java.util.TimeZone

class DayCareActivitiesListActivity : BaseActivity() {

    /**
     * Resolved from the application object when the activity is constructed; it is the only source
     * of the list rows filled in onResume.
     */
    private val daycareTask = (AppRennonor.getAppContext() as AppRennonor).dataTasksComponent.daycareTask
    private lateinit var txtTAg : TextView

    private lateinit var btnAddActivity : FloatingActionButton
    private lateinit var dateTime : Calendar
    /**
     * Fixed key sent with every getActivitiesFieldEntries query.
     */
    private val SCREEN_HEADER_KEY = "s9d7za"
    private lateinit var layoutManager: RecyclerView.LayoutManager
    private lateinit var activitiesListViewModel: DayCareActivitiesListViewModel
    private lateinit var activitiesListAdapter: DayCareActivitiesListAdapter
    private var gradeId: Long = 0


    private var childId = 0L
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.daycare_activities_list_activity)

        activitiesListViewModel =
            ViewModelProviders.of(this).get(DayCareActivitiesListViewModel::class.java)
        activitiesListViewModel.showProgress.observe(this, Observer { })
        // The view model's load starts here, but the list rows themselves come from daycareTask in
        // onResume, not from this view model.
        activitiesListViewModel.loadActivities()
        // initUI must finish before onResume, which runs after onCreate, because onResume uses the
        // lateinit label, adapter and dateTime.
        initUI()

    }

    fun initUI(){

        // Missing extras fall back to 0; both ids are kept so navigateToAddActivity can pass them
        // on.
        childId = intent.getLongExtra("child_id",0)
        gradeId = intent.getLongExtra("gradeId", 0)
        recyclerView.setHasFixedSize(true)
        txtTAg = findViewById(R.id.tvNoActivity)
        btnAddActivity = findViewById(com.rennonor.npsdiary.R.id.btnAddActivities)


        layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager

        val toolbar = findViewById<Toolbar>(com.rennonor.npsdiary.R.id.toolbar)
        toolbar.title = resources.getString(R.string.activities)
        setSupportActionBar(toolbar)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true);
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.btn_back);

        dateTime = Calendar.getInstance()
        dateTime.timeZone = TimeZone.getDefault()

        // The date arrives as epoch milliseconds; if the extra is absent, 0 puts the calendar at
        // the epoch instant in the default zone.
        dateTime.timeInMillis = intent.getLongExtra("DateIntent", 0)


        // Starts with an empty list; onResume replaces daycareActivities with the queried entries.
        activitiesListAdapter = DayCareActivitiesListAdapter(
            this,
            ArrayList(),
            childId,
            this,
            supportFragmentManager,
            loggedInUserId
        )
        recyclerView.adapter = activitiesListAdapter
        btnAddActivity.setOnClickListener {
            navigateToAddActivity()
        }
        btnAddActivity.setOnClickListener{
            navigateToAddActivity()
        }
    }

    /**
     * Only the home item is acted on, but true is returned for every item, so all are reported as
     * handled.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            android.R.id.home -> finish()
        }
        return true
    }

    private fun navigateToAddActivity(){
        // Uses the same extra keys this screen reads, so the add screen receives the same child,
        // grade and date; dateTime.time.time is that date in milliseconds.
        val intent = Intent()
        intent.setClass(this, DayCareAddActivityActivity::class.java)
        intent.putExtra("child_id",childId)
        intent.putExtra("DateIntent", dateTime.time.time)
        intent.putExtra("gradeId", gradeId)
        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the return from the add screen, so newly added entries
        // appear without restarting the activity.
        val activitiesEntry = daycareTask.getActivitiesFieldEntries(
            loggedInUserId, SCREEN_HEADER_KEY,
            (DateUtils.getDaycareDate(dateTime)), childId
        )
        // An empty result shows the label with the no-activity text and empties the adapter;
        // otherwise the label is hidden and the adapter data is replaced.
        if (activitiesEntry.size == 0){
            txtTAg.text = resources.getString(R.string.no_recent_activity)
            txtTAg.visibility = View.VISIBLE
            activitiesListAdapter.daycareActivities = activitiesEntry
            activitiesListAdapter.notifyDataSetChanged()
        }else{
            txtTAg.visibility = View.INVISIBLE
            activitiesListAdapter.daycareActivities = activitiesEntry
            activitiesListAdapter.notifyDataSetChanged()
        }
        // Logs the number of entries loaded, which is zero when the empty label is shown.
        Logger.logger("onResume : DAta Activities from DB ${activitiesEntry.size}")
    }
}
