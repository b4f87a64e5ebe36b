/*
 * Shows the periods one grade has on one day and opens the attendance screen for a chosen period
 * or for the whole day. init reads the date and grade from the launching intent, asks
 * PeriodListViewModel to load the periods, and sets up the list adapter and click handlers.
 * onCreate then observes the view model's period list, loading, error and success values to switch
 * headers, the empty message and the progress spinner on and off. init must run before the
 * observers, because it assigns the lateinit viewModel and periodListAdapter they use.
 */
package com.rennonor.SchoolDiary.activity.v3

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rey.material.widget.ProgressView
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.toJson
import com.rennonor.SchoolDiary.activity.v2.AttandanceActivity
import com.rennonor.SchoolDiary.adapter.PeriodListAdapter
import com.rennonor.SchoolDiary.pojo.Grade
import com.rennonor.SchoolDiary.services.models.PeriodResponse
import com.rennonor.SchoolDiary.util.Logger
import com.rennonor.SchoolDiary.viewmodels.PeriodListViewModel

import java.util.Calendar
import java.util.Date

class PeriodListActivity : AppCompatActivity() {
    private lateinit var viewModel: PeriodListViewModel
    private lateinit var periodListAdapter: PeriodListAdapter
    /**
     * Read once, when the activity object is built, and passed to the period request in init.
     */
    var loggedInUserId = AppRennonor.getLoggedInUserId()
    /**
     * Set only by the period list observer; the item click handler reads it, which works because
     * the adapter has no rows before that observer fills it.
     */
    private lateinit var periodList: ArrayList<PeriodResponse>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_period_list)
        init()
        viewModel.getPeriodList().observe(this, Observer {
            // Assumes the view model never emits null; a null value throws here.
            periodList= it!!
            findViewById<TextView>(R.id.textGeneralAttendance).visibility=View.VISIBLE
            findViewById<TextView>(R.id.generalHeaderText).visibility=View.VISIBLE
            // The general attendance link and header show in both cases; an empty list shows the
            // no-periods message instead of the period header.
            if(periodList.isEmpty())
                findViewById<TextView>(R.id.tvNoPeriods).visibility=View.VISIBLE
            else
                findViewById<TextView>(R.id.periodHeaderText).visibility=View.VISIBLE

            // Swaps in the new list and redraws every row rather than diffing.
            periodListAdapter.apply { dataSource = periodList; notifyDataSetChanged() }
            Logger.logger("ArrayList== ${it.toJson()}")
        })

        viewModel.getLoading().observe(this, Observer {
            // Comparing with true treats a null loading value the same as false.
            if (it == true) {
                findViewById<ProgressView>(R.id.progressView).start()
                findViewById<ProgressView>(R.id.progressView).visibility = View.VISIBLE
            } else {
                findViewById<ProgressView>(R.id.progressView).visibility = View.GONE
                findViewById<ProgressView>(R.id.progressView).stop()
            }
        })
            // An error reveals every header and the empty message at once, stops the spinner and
            // shows a long toast.
            viewModel.onError.observe(this, Observer {
                if (it == true) {
                    findViewById<TextView>(R.id.textGeneralAttendance).visibility=View.VISIBLE
                    findViewById<TextView>(R.id.generalHeaderText).visibility=View.VISIBLE
                    findViewById<TextView>(R.id.tvNoPeriods).visibility=View.VISIBLE
                    findViewById<TextView>(R.id.periodHeaderText).visibility=View.VISIBLE
                    findViewById<ProgressView>(R.id.progressView).visibility = View.INVISIBLE
                    findViewById<ProgressView>(R.id.progressView).stop()
                    Toast.makeText(
                        this@PeriodListActivity,
                        resources.getString(R.string.error_occured_At_server_please_try_again),
                        Toast.LENGTH_LONG
                    ).show()
                }
            })

            viewModel.onSuccess.observe(this, Observer {
                if (it == true) {
                    findViewById<ProgressView>(R.id.progressView).visibility = View.INVISIBLE
                    findViewById<ProgressView>(R.id.progressView).stop()
                }
            })
        }

    fun init() {
        findViewById<Toolbar>(R.id.toolbar).title = "Periods"
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.btn_back)

        // Needs extras with DateIntent in epoch milliseconds; without extras the !! throws.
        val longDate = intent.extras!!.getLong("DateIntent")
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = longDate
        // Calendar months are zero-based, hence the +1, and no field is zero-padded, so month
        // index 2 and day 5 give year-3-5.
        val date = "${calendar.get(Calendar.YEAR)}-${calendar.get(Calendar.MONTH) + 1}-${calendar.get(
            Calendar.DAY_OF_MONTH)}"

        // The cast throws if grade_details is missing or is not a Grade.
        val grade_details = intent.extras!!.getSerializable("grade_details") as Grade

        viewModel = ViewModelProviders.of(this).get(PeriodListViewModel::class.java)
        // Loading starts here, before onCreate adds observers; LiveData hands the latest value to
        // an observer when it starts observing.
        viewModel.loadPeriodList(loggedInUserId, grade_details.id, date)

        val layoutManager = LinearLayoutManager(this)
        periodListAdapter = PeriodListAdapter(arrayListOf())
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            this.layoutManager = layoutManager
            this.adapter = periodListAdapter
        }

        // Opens attendance with the current time and ISTODAY set, plus the tapped row's periodId
        // and the whole loaded period list.
        periodListAdapter.onItemClick = {
            val intent = Intent(this,AttandanceActivity:: class.java)
            intent.putExtra("DateIntent", Date().time)
            intent.putExtra("ISTODAY", true)
            intent.putExtra("isGrade",true)
            intent.putExtra("grade_details", grade_details)
            intent.putExtra("periodId",it.periodId)
            intent.putExtra("allPeriods", periodList)
            startActivity(intent)
        }

        findViewById<TextView>(R.id.textGeneralAttendance).setOnClickListener {
            val intent = Intent(this,AttandanceActivity:: class.java)
            intent.putExtra("DateIntent", Date().time)
            intent.putExtra("ISTODAY", true)
            intent.putExtra("isGrade",true)
            intent.putExtra("grade_details", grade_details)
            // Period id 0 marks whole-day attendance; unlike a period tap, no allPeriods extra is
            // sent.
            intent.putExtra("periodId",0)
            startActivity(intent)
        }
    }

    /**
     * The toolbar up arrow closes the screen, and true is returned for every item, handled or not.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> finish()
        }
        return true

    }
}
