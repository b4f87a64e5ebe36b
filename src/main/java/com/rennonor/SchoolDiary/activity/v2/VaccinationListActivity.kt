/*
 * Shows a child's immunization schedule in a list, loading the records through a view model and
 * rebuilding the list adapter whenever a new list arrives. onCreate fixes the reference month and
 * year from today's date and cancels one notification by its id. It then runs initViews before
 * initData, because initData attaches adapters to the recycler view that initViews looks up. After
 * that it observes the view model's list, error, exception and success streams; the three status
 * streams hide the progress spinner, and error and exception also show a toast. When the intent
 * carries the isNotification flag, the list focuses on one immunization instead of the current
 * month.
 */
package com.rennonor.SchoolDiary.activity.v2

import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rey.material.widget.ProgressView
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.activity.BaseActivity
import com.rennonor.SchoolDiary.adapter.VaccinationListAdapter
import com.rennonor.SchoolDiary.pojo.Child
import com.rennonor.SchoolDiary.services.models.ImmunizationResponse
import com.rennonor.SchoolDiary.toJson
import com.rennonor.SchoolDiary.util.Logger
import com.rennonor.SchoolDiary.viewmodels.ImmunizationsListViewModel

import java.util.Calendar
import java.util.Date

class VaccinationListActivity : BaseActivity() {

    /**
     * Taken from the serialized "child_details" extra, or looked up in the database by "CHILDID"
     * when that extra is absent.
     */
    private var child: Child? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var vaccinationAdapter: VaccinationListAdapter
    private var isNotification: Boolean = false
    /**
     * Id of the immunization to focus on, read from the intent only when isNotification is true;
     * otherwise it stays 0.
     */
    private var immunizationId: Long = 0
    private lateinit var progressView: ProgressView
    private lateinit var viewModel: ImmunizationsListViewModel
    /**
     * Empty until the view model first emits, so the adapters that initData builds start from an
     * empty list.
     */
    private var vaccinationList: ArrayList<ImmunizationResponse> = ArrayList()
    private lateinit var context: Context
    val cal = Calendar.getInstance()
    /**
     * Zero-based Calendar month (January is 0), set once in onCreate and passed to every adapter
     * built here.
     */
    private var changedMonth: Int =  0
    private var changedYear: Int =  0
    /**
     * One layout manager is shared by the recycler view and every adapter, so replacing the
     * adapter keeps the same instance.
     */
    val layoutManager = LinearLayoutManager(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.vaccination_list_activity)
        // Must be set before initViews, which reads resources through context.
        context = this
        cal.time = Date()
        changedMonth = cal.get(Calendar.MONTH)
        changedYear = cal.get(Calendar.YEAR)
        Logger.logger("####" + cal)
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Cancelling an id that has no notification showing does nothing.
        notificationManager.cancel(46531)
        initViews()
        initData()
        // The spinner keeps running until onError, onException or onSuccess emits true.
        progressView.visibility = View.VISIBLE
        progressView.start()
        // Each emission replaces whatever adapter initData installed with one built from the new
        // list, showing the notified immunization or the current month.
        viewModel.getImmunizationList().observe(this,
            Observer<ArrayList<ImmunizationResponse>> {
                // Throws if the view model emits null.
                vaccinationList = it!!

                vaccinationAdapter =
                    VaccinationListAdapter(
                        this@VaccinationListActivity,
                        ArrayList(it.sortedBy { it.scheduleDate.year }),
                        layoutManager,
                        changedMonth,
                        changedYear,
                        isNotification
                    )
                if (isNotification) vaccinationAdapter.loadImmunizationByNotification(immunizationId)
                else vaccinationAdapter.loadListForCurrentMonth()
                recyclerView.adapter = vaccinationAdapter
                vaccinationAdapter.notifyDataSetChanged()
                Logger.logger("ArrayList==1 " + it.toJson())
            })
        // observe error for request
        viewModel.onError.observe(
            this@VaccinationListActivity
        ) {
            // Only true hides the spinner and shows the toast; false or null emissions are
            // ignored.
            if (it == true) {
                progressView.visibility = View.INVISIBLE
                progressView.stop()
                Toast.makeText(
                    this@VaccinationListActivity,
                    context.resources.getString(R.string.error_occured_At_server_please_try_again),
                    Toast.LENGTH_LONG
                ).show()

            }
        }
        // observe exception for request
        viewModel.onException.observe(
            this@VaccinationListActivity
        ) {
            if (it == true) {
                progressView.visibility = View.INVISIBLE
                progressView.stop()
                Toast.makeText(
                    this@VaccinationListActivity,
                    context.resources.getString(R.string.no_data_available),
                    Toast.LENGTH_LONG
                ).show()

            }
        }
        viewModel.onSuccess.observe(
            this@VaccinationListActivity
        ) {
            if (it == true) {
                progressView.visibility = View.INVISIBLE
                progressView.stop()

            }
        }
    }

    private fun initData() {
        // The non-null assertion on extras throws when the intent has no extras at all, so callers
        // must pass at least one.
        if (intent.extras!!.containsKey("child_details")) {
            child = intent.getSerializableExtra("child_details") as Child
        }
        if (child == null) {
            // A missing "CHILDID" gives 0, which is passed to the database lookup unchanged.
            val childId = intent.getLongExtra("CHILDID", 0)
            Logger.logger("ChildId = $childId")
            child = db.getChildByID(childId)
        }
        viewModel = ViewModelProviders.of(this)[ImmunizationsListViewModel::class.java]
        // The non-null assertion on child throws if neither the extra nor the database lookup
        // produced a child.
        viewModel.loadImmunizations(loggedInUserId, child!!.id)
        isNotification = intent.getBooleanExtra("isNotification", false)
        // Each branch attaches an adapter built from the still-empty vaccinationList, so the
        // recycler view has an adapter at once; the list observer in onCreate replaces it when
        // data arrives.
        if(isNotification){
            immunizationId = intent.getLongExtra("immunizationId", 0)
            vaccinationAdapter =
                VaccinationListAdapter(  context,
                    ArrayList(vaccinationList.sortedBy { it.scheduleDate.year }),
                    layoutManager,
                    changedMonth,
                    changedYear,
                    true
                )
            vaccinationAdapter.loadImmunizationByNotification(immunizationId)
            recyclerView.adapter=vaccinationAdapter
            vaccinationAdapter.notifyDataSetChanged()
        }
        Logger.logger("isNotification $isNotification $immunizationId")
        Logger.logger("vaccinationList = " + vaccinationList.toJson())
        Logger.logger("month Click === $changedMonth")
        if(!isNotification){
            vaccinationAdapter =
                VaccinationListAdapter(
                    context,
                    ArrayList(vaccinationList.sortedBy { it.scheduleDate.year }),
                    layoutManager,
                    changedMonth,
                    changedYear,
                    false
                )
            vaccinationAdapter.loadListForCurrentMonth()
            recyclerView.adapter = vaccinationAdapter
            vaccinationAdapter.notifyDataSetChanged()
        }

    }

    private fun initViews() {
        progressView = findViewById(com.rennonor.npsdiary.R.id.progressView)
        recyclerView = findViewById(com.rennonor.npsdiary.R.id.recyclerView)
        val toolbar = findViewById<Toolbar>(com.rennonor.npsdiary.R.id.toolbar)
        toolbar.setTitle(context.resources.getString(R.string.vaccination))
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = layoutManager
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.btn_back)
    }

    /**
     * Returns true for every item, so every selection counts as handled, but only the home button
     * closes the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        return true
    }
}
