/*
 * Lists a child's growth measurements and lets some users open a screen to add new ones. The child
 * arrives as a serialized Child under "child_details"; it names the toolbar and is passed on to
 * AddGrowthDetailsActivity. GrowthViewModel loads the measurements for the logged-in user and that
 * child. Its measurementList LiveData rebuilds the adapter with each new list, while onError,
 * onException and onSuccess hide the progress spinner, the first two also showing a toast or an
 * inline error text. onResume loads again, so the list refreshes after returning from the add
 * screen, and it shows the add button for branch admins and teachers.
 */
package com.rennonor.SchoolDiary.activity.v2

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

import com.rey.material.widget.FloatingActionButton
import com.rey.material.widget.ProgressView
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.UserPreferenceManager
import com.rennonor.SchoolDiary.adapter.GrowthListAdapter
import com.rennonor.SchoolDiary.pojo.Child
import com.rennonor.SchoolDiary.services.models.GrowthResponse
import com.rennonor.SchoolDiary.toJson
import com.rennonor.SchoolDiary.util.Logger
import com.rennonor.SchoolDiary.viewmodels.GrowthViewModel

class GrowthListActivity : AppCompatActivity() {
    lateinit var viewModel: GrowthViewModel
    lateinit var children: Child
    lateinit var adapter: GrowthListAdapter
    lateinit var progressView: ProgressView
    /**
     * Holds the latest list from the view model. It is replaced rather than changed in place, so
     * an adapter built earlier keeps the list it was given.
     */
    var measurementsList = arrayListOf<GrowthResponse>()
    /**
     * Read once, when the activity object is constructed, before onCreate runs.
     */
    val loggedInUserId = AppRennonor.getLoggedInUserId()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.growth_activity)

        // The cast throws if the extra is missing or of another type, so every caller must put a
        // Child here.
        children = intent.getSerializableExtra("child_details") as Child

        val addGrowth = findViewById<FloatingActionButton>(com.rennonor.npsdiary.R.id.btnAddActivities)
        val mToolbar = findViewById<Toolbar>(com.rennonor.npsdiary.R.id.toolbar)
        progressView = findViewById(com.rennonor.npsdiary.R.id.progressView)
        val recyclerView = findViewById<RecyclerView>(com.rennonor.npsdiary.R.id.recyclerView)
        mToolbar.title = "${children.firstName} ${children.lastName}"
        setSupportActionBar(mToolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)

        addGrowth.setOnClickListener {
            startActivity(Intent(
                this,
                AddGrowthDetailsActivity::class.java
            ).putExtra("child_details", children))
        }

        progressView.visibility = (View.VISIBLE)
        progressView.start()

        // ViewModelProviders gives back the same GrowthViewModel for this activity across
        // configuration changes, so the observers below attach to its existing LiveData.
        viewModel = ViewModelProviders.of(this).get(GrowthViewModel::class.java)
        viewModel.loadMeasurements(loggedInUserId, children.id)
        // The adapter starts on the empty list so the RecyclerView has an adapter before data
        // arrives. The layout manager is set later, in the observer or in onResume.
        adapter = GrowthListAdapter(this, measurementsList)
        recyclerView.adapter = adapter
        adapter.notifyDataSetChanged()

        viewModel.measurementList.observe(this, object :Observer<ArrayList<GrowthResponse>>{
            override fun onChanged(list: ArrayList<GrowthResponse>?) {
                measurementsList = list!!
                Logger.logger("Measurement List :- ${toJson(measurementsList)}")
                // Each delivered list gets a new adapter and layout manager rather than an update
                // to the existing adapter.
                adapter = GrowthListAdapter(
                    this@GrowthListActivity,
                    measurementsList
                )
                recyclerView.adapter = adapter
                recyclerView.layoutManager = LinearLayoutManager(this@GrowthListActivity)
                adapter.notifyDataSetChanged()
            }
        })

        viewModel.onError.observe(this, object :Observer<Boolean>{
            override fun onChanged(t: Boolean?) {
                if (t == true) {
                    progressView.visibility = View.INVISIBLE
                    progressView.stop()
                    Toast.makeText(
                        this@GrowthListActivity,
                        "error_occured_At_server_please_try_again",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        })

        // Unlike onError, this reveals the inline errorText view instead of showing a toast.
        viewModel.onException.observe(this, object :Observer<Boolean>{
            override fun onChanged(t: Boolean?) {
                if (t == true) {
                    progressView.visibility = View.INVISIBLE
                    progressView.stop()
                    findViewById<TextView>(R.id.errorText).visibility = View.VISIBLE
                }
            }
        })

        // Success only stops the spinner; the rows themselves come through measurementList.
        viewModel.onSuccess.observe(this, object :Observer<Boolean>{
            override fun onChanged(t: Boolean?) {
                if (t == true) {
                    progressView.visibility = View.INVISIBLE
                    progressView.stop()
                }
            }
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return true
    }


    override fun onResume() {
        super.onResume()
        val preferenceManager = UserPreferenceManager.forUser(loggedInUserId)
        val userType = preferenceManager.userRole
        // The role is compared ignoring case. For branchAdmin or teacher the add button is shown
        // and the error text hidden; for other roles both stay as the layout or the observers left
        // them.
        if (userType.equals("branchAdmin", true) || userType.equals(
                "teacher",true)
        ) {
            val addGrowth = findViewById<FloatingActionButton>(R.id.btnAddActivities)
            addGrowth.visibility = View.VISIBLE
            findViewById<TextView>(R.id.errorText).visibility = View.GONE
        }

        // onResume also runs right after onCreate, so on the first display measurements are
        // requested from both places. Later resumes, such as coming back from
        // AddGrowthDetailsActivity, fetch a fresh list.
        viewModel = ViewModelProviders.of(this).get(GrowthViewModel::class.java)
        viewModel.loadMeasurements(loggedInUserId, children.id)
        // measurementsList still holds the last list the observer received, so those rows stay
        // visible until the new load is delivered.
        adapter = GrowthListAdapter(this, measurementsList)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        adapter.notifyDataSetChanged()
    }


}
