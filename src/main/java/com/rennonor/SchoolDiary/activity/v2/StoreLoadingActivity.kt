/*
 * Shows a loading spinner while the store vendors for one child are fetched, then hands off to the
 * vendor list screen. onCreate reads the child passed in the intent, sets up the toolbar and
 * spinner, and calls getData, which asks the view model for vendors and observes two LiveData
 * streams. A vendor list is forwarded with the child to VendorListActivity and this screen closes;
 * an error stops the spinner, shows a network toast and closes it too.
 */
package com.rennonor.SchoolDiary.activity.v2

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.rey.material.widget.ProgressView
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.activity.v3.VendorListActivity
import com.rennonor.SchoolDiary.pojo.Child
import com.rennonor.SchoolDiary.pojo.StoreVendor
import com.rennonor.SchoolDiary.util.Logger
import com.rennonor.SchoolDiary.viewmodels.StoreLoadingActivityViewModel

import java.util.ArrayList
import java.util.Calendar

class StoreLoadingActivity : AppCompatActivity() {

    private lateinit var child: Child
    private lateinit var storeViewModel: StoreLoadingActivityViewModel
    private lateinit var progressView : ProgressView
    private val loggedInUserId: Long

    init {
        // Read once when the activity is constructed, so a later change to the global user id is
        // not seen by this instance.
        this.loggedInUserId = AppRennonor.loggedInUserId
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_kit_or_catagories)
        progressView = findViewById(com.rennonor.npsdiary.R.id.progressView)

        // The caller must pass a Child under this key; if the extra is missing, the non-null cast
        // fails and onCreate throws.
        child = intent.getSerializableExtra("child_details") as Child
        storeViewModel = ViewModelProviders.of(this).get(StoreLoadingActivityViewModel::class.java)

        val toolbar = findViewById<Toolbar>(com.rennonor.npsdiary.R.id.toolbar)
        toolbar.title = resources.getString(R.string.store)
        toolbar.subtitle = child.fullName
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.btn_back)
        progressView.start()
        progressView.visibility = View.VISIBLE

        getData()
    }

    fun getData() {

        // The request is made before the observers are attached; LiveData still delivers an
        // already set value once the observer is registered and active.
        storeViewModel.getVendors(loggedInUserId, child.id)
        storeViewModel.storeVendors.observe(this, Observer<ArrayList<StoreVendor>> { vendorList ->
            val intent = Intent(this, VendorListActivity::class.java)

            intent.putExtra("child_details",child)
            intent.putExtra("storeProducts",vendorList)
            intent.putExtra("load_cart",true)

            // The current time in milliseconds is sent as the attendance date extra.
            val currentCalender = Calendar.getInstance()
            intent.putExtra("attendance_date", currentCalender.timeInMillis)
            // Clear-top with single-top reuses an existing VendorListActivity in the task instead
            // of stacking another copy.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP

            startActivity(intent)
            // Finishing removes this loading screen so back does not return to it.
            finish()
        }
        )

        //ERROR HANDLING
        storeViewModel.onError.observe(this, Observer<Boolean> { error ->
            progressView.stop()
            progressView.visibility = View.INVISIBLE
            Logger.logger("storeType error = $error")
            Toast.makeText(this, resources.getString(R.string.please_check_network_connection), Toast.LENGTH_SHORT).show()
            finish()
        })


    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item!!.itemId == android.R.id.home) {
            finish()
        }
        // Returns true for every item, home or not, so each selection counts as handled.
        return true
    }

}
