/*
 * Lists the user's virtual classrooms in a two-column grid, fed by three LiveData values in the
 * view model: channels, loading and error. Both the initial load and swipe-to-refresh call
 * loadChannels with the logged-in user id, and the observers update the grid, the refresh spinner
 * and an empty-state layout. Tapping a classroom opens a non-cancelable subjects dialog that
 * reports the chosen URL back through onSubjectClick. That method opens the URL in an external
 * viewer and logs an analytics event. The activity is its own coroutine scope on the main
 * dispatcher, and its children are cancelled in onDestroy.
 */
package com.rennonor.SchoolDiary.activity.v3

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.activity.BaseActivity
import com.rennonor.SchoolDiary.adapter.VirtualClassroomsRecyclerViewAdapter
import com.rennonor.SchoolDiary.dialogs.VirtualClassroomSubjectsDialog
import com.rennonor.SchoolDiary.services.models.VirtualClassroomResponse
import com.rennonor.SchoolDiary.valueOrDefault
import com.rennonor.SchoolDiary.viewmodels.VirtualClassroomsActivityViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class VirtualClassroomsActivity : BaseActivity(), VirtualClassroomSubjectsDialog.Listener,
    CoroutineScope {

    private lateinit var viewModel: VirtualClassroomsActivityViewModel
    private lateinit var vcsAdapter: VirtualClassroomsRecyclerViewAdapter
    private lateinit var vcsRecylerView: RecyclerView
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_virtual_classrooms)

        //Toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = toolbar.context.resources.getString(R.string.virtual_classroom)
        setSupportActionBar(toolbar)
        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setHomeAsUpIndicator(R.drawable.btn_back)
        }

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        firebaseAnalytics.logEvent("VC_MODULE_VISITED", null)

        viewModel =
            ViewModelProviders.of(this).get(VirtualClassroomsActivityViewModel::class.java)

        //Observers
        viewModel.channels.observe(this, Observer<ArrayList<VirtualClassroomResponse>?> {
            // A null list is ignored, while an empty list shows the empty-state layout.
            if (it == null) return@Observer
            findViewById<LinearLayout>(R.id.noVcLayout).visibility =
                if (it.size > 0) View.GONE else View.VISIBLE
            vcsAdapter.updateData(it)
        })

        viewModel.loading.observe(this, Observer {
            findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isRefreshing = it ?: false
            // Once loading ends with no channels, where a null list counts as 0 through
            // valueOrDefault, the empty-state layout is shown even if channels never received a
            // value.
            if (it == false && viewModel.channels.value?.size.valueOrDefault(0) == 0) {
                findViewById<LinearLayout>(R.id.noVcLayout).visibility = View.VISIBLE
            }
        })

        viewModel.error.observe(this, Observer {
            // A null error resets the text to the default message.
            findViewById<TextView>(R.id.errorText).text = it ?: "NO CLASSROOM AVAILABLE"
            it?.let {
                // The toast appears only when classrooms are already listed; with an empty list
                // the message shows only in errorText.
                if (viewModel.channels.value?.size.valueOrDefault(0) > 0) {
                    Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
                }
            }
        })

        //Recyclerview Adapter
        vcsAdapter =
            VirtualClassroomsRecyclerViewAdapter(
                ArrayList()
            )

        vcsAdapter.onClassroomClick = {
            VirtualClassroomSubjectsDialog.newInstance(it).apply {
                // The dialog cannot be dismissed by tapping outside it; the user's choice comes
                // back through onSubjectClick, which this activity implements as the dialog's
                // Listener.
                isCancelable = false
                show(supportFragmentManager, "VirtualClassroomSubjectsDialog")
            }
        }
        vcsRecylerView = findViewById<RecyclerView>(R.id.vcsRecyclerView).apply {

            layoutManager = GridLayoutManager(this@VirtualClassroomsActivity, 2)
            adapter = vcsAdapter
        }
        vcsAdapter.notifyDataSetChanged()

        //Swipe Refresh
        findViewById<SwipeRefreshLayout>(R.id.swipeContainer).apply {
            // A refresh reloads with the same user id; the loading observer turns the spinner off
            // when loading becomes false.
            setOnRefreshListener { viewModel.loadChannels(loggedInUserId) }
            setColorSchemeColors(
                ContextCompat.getColor(this@VirtualClassroomsActivity, android.R.color.holo_blue_bright),
                ContextCompat.getColor(this@VirtualClassroomsActivity, android.R.color.holo_green_light),
                ContextCompat.getColor(this@VirtualClassroomsActivity, android.R.color.holo_orange_light),
                ContextCompat.getColor(this@VirtualClassroomsActivity, android.R.color.holo_red_light)
            )
        }

        viewModel.loadChannels(loggedInUserId)
    }

    /**
     * This always returns true, consuming every menu item, but only the home (up) button closes
     * the screen.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            finish()
        }
        return true
    }

    override fun onSubjectClick(vcUrl: String) {
        launch {
            // The one-millisecond delay suspends the coroutine, so the rest runs on a later
            // main-thread pass after the dialog callback has returned; it is dropped if the
            // activity is destroyed first.
            delay(1)

            try {
                val uri = Uri.parse(vcUrl)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                // If no app can handle the URI, startActivity throws, the catch below only prints
                // the error, and no VC_VISITED event is logged.
                startActivity(intent)

                var vcId = vcUrl
                if (vcId.contains('?') || vcId.contains('#')) {
                    vcId.indexOfFirst { it == '?' || it == '#' }.let {
                        vcId = vcId.substring(0, it)
                    }
                }
                vcId = vcId.substringAfterLast('/')

                firebaseAnalytics.logEvent("VC_VISITED", Bundle().apply { putString("VC_ID", vcId) })
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }


    /**
     * Because the job is a SupervisorJob, one failing launch does not cancel the others.
     */
    val sJob: Job = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = sJob + Dispatchers.Main

    override fun onDestroy() {
        // cancelChildren stops pending launches but leaves sJob itself active.
        sJob.cancelChildren()
        super.onDestroy()
    }
}
