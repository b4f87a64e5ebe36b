/*
 * Android screen that posts a set of daycare photos for chosen children and a chosen date. Photo
 * paths, the child id and the date arrive as intent extras and go into
 * DaycarePhotoUploadViewModel. Its LiveData drives the screen: the photo grid, the progress
 * spinner and closing the screen once the post succeeds. The user picks headers in the list and
 * children in the embedded fragment; the update menu action then starts postPhotos in a coroutine
 * tied to this activity's job.
 */
package com.rennonor.SchoolDiary.activity.v2

import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.GridView

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.rey.material.widget.ProgressView
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.activity.BaseActivity
import com.rennonor.SchoolDiary.adapter.DaycareGridPhotoPostAdapter
import com.rennonor.SchoolDiary.adapter.DaycarePhotoPostAdapter
import com.rennonor.SchoolDiary.fragments.DayCareMultipleSelectChildFragment
import com.rennonor.SchoolDiary.util.DateUtils
import com.rennonor.SchoolDiary.util.Logger
import com.rennonor.SchoolDiary.viewmodels.DaycarePhotoUploadViewModel

import java.util.Calendar
import java.util.TimeZone

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class DaycarePhotoPostActivity : BaseActivity(), CoroutineScope {

    /**
     * A SupervisorJob lets one failed post end without cancelling the scope, so later launches
     * still run.
     */
    val sJob: Job = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + sJob

    private lateinit var context: Context
    private lateinit var toolbar: Toolbar
    /**
     * Assigned only in onCreateOptionsMenu; the posting observer hides it while a post runs so it
     * cannot be tapped twice.
     */
    private lateinit var menuUpdate: MenuItem
    private lateinit var progressView: ProgressView
    private lateinit var gridView: GridView
    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutManager: RecyclerView.LayoutManager
    private lateinit var postAdapter: DaycarePhotoPostAdapter
    private lateinit var multipleChildFragment: DayCareMultipleSelectChildFragment
    private lateinit var viewModel: DaycarePhotoUploadViewModel

    private var childId: Long = 0
    private lateinit var dateTime: Calendar
    /**
     * Read from the fragment on each resume and passed to postPhotos when the update action is
     * chosen.
     */
    private lateinit var childIds: java.util.ArrayList<Long>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.daycare_photo_post_activity)
        context = this

        viewModel = ViewModelProviders.of(this).get(DaycarePhotoUploadViewModel::class.java)

        // LiveData delivers to these observers only once the activity is started, so the views
        // assigned in initViews are in place by then.
        viewModel.files.observe(this, Observer {
            it ?: return@Observer

            // Grid height grows once there are more than three photos
            if (it.size <= 3) {
                val params = gridView.layoutParams
                params.height = 350
                gridView.layoutParams = params
            } else {
                val params = gridView.layoutParams
                params.height = 700
                gridView.layoutParams = params
            }

            // A new adapter is built on every change, so the grid always shows the latest list.
            val mImageAdapter = DaycareGridPhotoPostAdapter(context, it)
            gridView.adapter = mImageAdapter
            mImageAdapter.notifyDataSetChanged()
        })

        viewModel.posting.observe(this, Observer {
            if (it == true) {
                progressView.visibility = View.VISIBLE
                progressView.start()
                menuUpdate.isVisible = false
            } else {
                progressView.stop()
                progressView.visibility = View.GONE
                menuUpdate.isVisible = true
            }
        })

        // The screen closes only on a true value; false or null keeps it open.
        viewModel.posted.observe(this, Observer {
            if (it == true) {
                finish()
            }
        })

        viewModel.error.observe(this, Observer { })

        initViews()
        initData()
    }

    /**
     * The photo paths come from the "tag_ids" extra; logging turns them into JSON, and a missing
     * extra is logged as null.
     */
    fun initData() {
        val files = intent.getStringArrayListExtra("tag_ids")
        Logger.logger("files@# = ${Gson().toJson(files)}")
        viewModel.updateFiles(files)
    }

    fun initViews() {
        childId = intent.getLongExtra("child_id", 0)
        Logger.logger("ChildIdPhoto = $childId")
        dateTime = Calendar.getInstance()
        dateTime.timeZone = TimeZone.getDefault()

        // A missing "DateIntent" extra gives 0, which sets the calendar to the epoch in the
        // default time zone.
        val dayLong = intent.getLongExtra("DateIntent", 0)
        dateTime.timeInMillis = dayLong

        Logger.logger("dateTime = ${DateUtils.getDaycareDate(dateTime)}")

        gridView = findViewById(R.id.grid_view)
        progressView = findViewById(R.id.progressView)
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.setHasFixedSize(true)
        layoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = layoutManager

        toolbar = findViewById(R.id.toolbar)
        toolbar.title = context.resources.getString(R.string.photos)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.btn_back)

        // The cast assumes the layout's fragment slot holds a DayCareMultipleSelectChildFragment;
        // any other type throws here.
        multipleChildFragment = supportFragmentManager.findFragmentById(R.id.multipleChildFragment) as DayCareMultipleSelectChildFragment

        // The header list is read once, when the screen is created.
        postAdapter = DaycarePhotoPostAdapter(context, viewModel.getHeadersList())
        recyclerView.adapter = postAdapter
        postAdapter.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()
        childIds = multipleChildFragment.selectedChildIds
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val menuInflater = menuInflater
        menuInflater.inflate(R.menu.menu_loader, menu)
        menuUpdate = menu.findItem(R.id.action_update)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()

            R.id.action_update -> {
                Logger.logger("headers = ${postAdapter.selectedHeaders}")
                // The coroutine runs on the main dispatcher and uses the headers and child ids as
                // they are at the moment of the tap.
                launch { viewModel.postPhotos(loggedInUserId, childIds, postAdapter.selectedHeaders, dateTime) }
            }
        }
        // Returning true marks every item as handled, including ones not matched above.
        return true
    }

    override fun onDestroy() {
        // Only child coroutines are cancelled, so any post still running stops when the activity
        // is destroyed.
        sJob.cancelChildren()
        super.onDestroy()
    }
}
