/*
 * Shows one child's pending daycare ratings and posts the filled ones. onCreate sets up the list
 * and toolbar and reads the child from the intent. Each onResume rebuilds the adapter from the
 * user's stored pending dates, and the screen closes when none are stored. The update menu action
 * requires a rating on every date, then posts them on a main-thread coroutine and closes on
 * success. isPosting blocks duplicate posts, isGoingBack ignores back presses while a post runs,
 * and onDestroy cancels running coroutines.
 */
package com.rennonor.SchoolDiary.activity.v2

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rey.material.widget.ProgressView
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.UserPreferenceManager
import com.rennonor.SchoolDiary.activity.BaseActivity
import com.rennonor.SchoolDiary.adapter.DaycarePendingRatingsAdapter
import com.rennonor.SchoolDiary.pojo.Child
import com.rennonor.SchoolDiary.pojo.DaycareRating
import com.rennonor.SchoolDiary.pojo.DaycareRatings
import com.rennonor.SchoolDiary.tasks.DaycareTask
import com.rennonor.SchoolDiary.util.DateUtils
import com.rennonor.SchoolDiary.util.Logger

import java.util.Date

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

import kotlin.coroutines.CoroutineContext

class DaycarePendingRatingsListActivity : BaseActivity(), CoroutineScope {
    private lateinit var adapter: DaycarePendingRatingsAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressView: ProgressView
    private lateinit var child: Child
    /**
     * Taken from the application's dependency component when the activity object is constructed,
     * before onCreate.
     */
    private val daycareTask: DaycareTask = (AppRennonor.getAppContext() as AppRennonor).dataTasksComponent.daycareTask


    /**
     * Refilled on every onResume; the update check compares the number of rated rows against its
     * size.
     */
    private lateinit var dates: ArrayList<Date>
    private var isGoingBack = false
    private var isPosting = false

    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the others. onDestroy
     * cancels only the children, not this job.
     */
    val sJob: Job = SupervisorJob()
    /**
     * The main dispatcher lets the launched coroutine touch views directly before and after the
     * network call.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + sJob

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.daycare_pending_ratings_list)
        init()
    }

    private fun init() {
        recyclerView = findViewById(com.rennonor.npsdiary.R.id.recyclerView)
        val mLayoutManager = LinearLayoutManager(this)

        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = mLayoutManager

        progressView = findViewById(com.rennonor.npsdiary.R.id.progressView)
        // The launching intent must carry a Child under "child_details", or this cast throws.
        child = intent.getSerializableExtra("child_details") as Child
        val mToolbar = findViewById<Toolbar>(com.rennonor.npsdiary.R.id.toolbar)

        mToolbar.title = resources.getString(R.string.ratings)

        setSupportActionBar(mToolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.btn_back)
    }

    override fun onResume() {
        super.onResume()

        UserPreferenceManager.forUser(loggedInUserId, this)
            .let { preferenceManager ->
                dates = preferenceManager.pendingRatingsList
                Logger.logger("parentResponses == " + child.id + " " + dates.size)

                // finish() does not return, so the adapter below is still built with an empty
                // list.
                if (dates.size == 0) finish()

                run {
                    adapter = DaycarePendingRatingsAdapter(
                        this,
                        child.id,
                        ArrayList(dates.map { DaycareRating(0, DateUtils.truncateTime(it)) })
                    )
                    recyclerView.adapter = adapter

                    adapter.notifyDataSetChanged()
                }

            }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_loader, menu)


        // The up arrow enabled in init is hidden again once the menu is shown.
        supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
            R.id.action_update -> {
                val ratings = adapter.list

                val filledRatings = ArrayList(
                    ratings.filter { it.rating > 0 }
                )

                // For example, with 3 pending dates and 2 rated rows, 2 < 3, so a toast is shown
                // and nothing is posted.
                if (filledRatings.size < dates.size) {
                    Toast.makeText(this, resources.getString(R.string.please_fill_the_data), Toast.LENGTH_SHORT)
                        .show()
                    return true
                }
                if (!isPosting) {
                    // The flag is set before launch, so a second tap before the coroutine starts
                    // is ignored.
                    isPosting = true
                    launch {
                        progressView.visibility = View.VISIBLE
                        progressView.start()

                        isGoingBack = true
                        isPosting = true

                        val success = daycareTask.postMultipleRatings(
                            loggedInUserId,
                    DaycareRatings(ArrayList(adapter.list.filter { it.rating > 0 })),
                            child.id
                        )
                        Logger.logger("headers = ${adapter} $success")

                        progressView.visibility = View.GONE
                        progressView.stop()

                        // Back presses are accepted again as soon as the post finishes, whatever
                        // its result.
                        isGoingBack = false

                        if (success)
                            finish()
                        else {
                            Toast.makeText(
                                this@DaycarePendingRatingsListActivity,
                                resources.getString(R.string.oops_something_went_wrong_please_try_again_later),
                                Toast.LENGTH_SHORT
                            ).show()

                            // The flag is reset only on failure so the user can retry. After a
                            // success it stays set while the activity closes.
                            isPosting = false
                        }
                    }
                }
            }
            else -> {
            }
        }
        // True is returned for every item, including ones not handled above.
        return true
    }

    override fun onDestroy() {
        sJob.cancelChildren()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back presses are swallowed while the post coroutine is running.
        if (!isGoingBack) {
            super.onBackPressed()
        }
    }
}
