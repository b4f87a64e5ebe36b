/*
 * Shows the logged-in user's incident reports in a list fed by the LiveData of
 * IncidentListViewModel. init sets up the view model, the recycler view and the adapter, then asks
 * for reports. The observers registered in onCreate sort each delivered list by
 * DateUtils.DateComparatorForIncident, hand it to the adapter and hide the progress view. A long
 * press asks for confirmation and calls deleteIncident; a true deleted result reloads the list,
 * and anything else shows an error toast. Reports reload on every onResume, and the options menu
 * passes status filters to the view model.
 */
package com.rennonor.SchoolDiary.activity.v3

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rey.material.widget.FloatingActionButton
import com.rey.material.widget.ProgressView
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.UserPreferenceManager
import com.rennonor.SchoolDiary.adapter.IncidentListAdapter
import com.rennonor.SchoolDiary.services.models.IncidentReportResponse
import com.rennonor.SchoolDiary.util.Constants
import com.rennonor.SchoolDiary.util.DateUtils
import com.rennonor.SchoolDiary.util.Logger
import com.rennonor.SchoolDiary.viewmodels.IncidentListViewModel
import java.util.ArrayList
import java.util.Collections

class IncidentListActivity : AppCompatActivity() {

    private lateinit var viewModel: IncidentListViewModel
    /**
     * Holds the last list delivered by getReports; it starts empty so init can give the adapter a
     * list before any data arrives.
     */
    private var incidents = arrayListOf<IncidentReportResponse>()
    private lateinit var adapter: IncidentListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_incidence_list)
        // init must run before the observers below, because it assigns the lateinit viewModel and
        // adapter that they use.
        init()

        viewModel.getReports().observe(this, Observer {
            // A null emission is ignored, so the shown list and the progress view keep their
            // previous state.
            if (it == null) return@Observer
            incidents = it
            // Sorts the list object received from the view model in place, before the adapter sees
            // it.
            Collections.sort(incidents, DateUtils.DateComparatorForIncident())
            adapter.incidents = incidents
            adapter.notifyDataSetChanged()
            findViewById<ProgressView>(R.id.progressView).stop()
            findViewById<ProgressView>(R.id.progressView).visibility = View.GONE
        })

        // A true result reloads the whole list instead of removing the row locally; false and null
        // both lead to the error toast.
        viewModel.getDeleted().observe(this, Observer {
            if (it == true) {
                Logger.logger("finish")
                viewModel.loadIncidenceReports(AppRennonor.getLoggedInUserId(), null)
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

        viewModel.getLoading().observe(this, androidx.lifecycle.Observer {
            if (it == true) {
                findViewById<ProgressView>(R.id.progressView).start()
                findViewById<ProgressView>(R.id.progressView).visibility = View.VISIBLE
            } else {
                findViewById<ProgressView>(R.id.progressView).visibility = View.GONE
                findViewById<ProgressView>(R.id.progressView).stop()
            }
        })
    }

    private fun init() {
        val toolbar = findViewById<Toolbar>(com.rennonor.npsdiary.R.id.toolbar)
        toolbar.title = "Incidents"
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        // ViewModelProviders ties the view model to this activity, so it and its LiveData survive
        // configuration changes.
        viewModel = ViewModelProviders.of(this).get(IncidentListViewModel::class.java)

        val context: Context = this
        val mLayoutManager = LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = mLayoutManager
        // The adapter starts with an empty list, and the assignment below then swaps in the
        // current incidents.
        adapter = IncidentListAdapter(ArrayList())
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // On first launch this request and the one in onResume both run, since onResume always
        // follows onCreate.
        viewModel.loadIncidenceReports(AppRennonor.getLoggedInUserId(), null)
        adapter.incidents = incidents
        adapter.notifyDataSetChanged()

        // Opens IncidentReportingActivity in view-only edit mode with the clicked report passed as
        // an extra.
        adapter.onItemClick = {
            val intent = Intent(this, IncidentReportingActivity::class.java)
            intent.putExtra("isEdit", true)
            intent.putExtra("canOnlyView", true)
            intent.putExtra("incident", it)
            startActivity(intent)
        }

        adapter.onItemLongClick = {
            showDialog(it.id!!)
            it.isDeleted?.run {
            }
        }

        // The report button is made visible only when the stored permissions contain
        // Incident_View; otherwise it keeps the visibility set in the layout.
        val mPrefManager: UserPreferenceManager = UserPreferenceManager.forUser(
            AppRennonor.getLoggedInUserId(),
            context
        )
        val permissions = mPrefManager.permissions
        if (permissions != null
            && permissions.contains(Constants.Permission.Incident_View.value)
        ) {
            findViewById<FloatingActionButton>(R.id.reportIncidence).visibility = View.VISIBLE
        }
        // The button opens AllContactActivity with isEdit false.
        findViewById<FloatingActionButton>(R.id.reportIncidence).setOnClickListener {
            val intent = Intent(this@IncidentListActivity, AllContactActivity::class.java)
            intent.putExtra("isEdit", false)
            startActivity(intent)
        }
    }

    /**
     * Reloading here refreshes the list whenever the user returns from the reporting or contact
     * screens.
     */
    override fun onResume() {
        super.onResume()
        viewModel.loadIncidenceReports(AppRennonor.getLoggedInUserId(), null)
    }

    private fun showDialog(id: Long) {
        // Only the positive button starts a delete, and its outcome arrives later through
        // getDeleted.
        val alertDialog = AlertDialog.Builder(this)
            .setPositiveButton(
                resources.getString(R.string.delete),
                { _, _ ->
                    viewModel.deleteIncident(AppRennonor.getLoggedInUserId(), id)
                })
            .setNegativeButton(
                resources.getString(R.string.no),
                DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }).create()

        alertDialog.setMessage(resources.getString(R.string.do_you_really_want_to_delete))
        alertDialog.show()

    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val menuInflater = menuInflater
        menuInflater.inflate(R.menu.menu_filter_incidents, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Filter items pass a status string to filterIncidentByStatus, and home closes the screen;
        // every item returns true, so no item reaches the superclass.
        when(item.itemId){
            R.id.action_open -> viewModel.filterIncidentByStatus("open")
            R.id.action_closed -> viewModel.filterIncidentByStatus("closed")
            R.id.action_assigned_to -> viewModel.filterIncidentByStatus("assigned")
            R.id.action_all -> viewModel.filterIncidentByStatus("all")
            android.R.id.home -> finish()
        }
        return true
    }
}
