/*
 * Lists live camera links for the logged-in user in a two-column grid and opens the chosen one in
 * RtspPlayerActivity. The activity observes three LiveData streams of CamLinksActivityViewModel
 * (links, loading and error) and turns them into the adapter contents, the swipe-refresh spinner
 * and the empty-state layout. Loading starts once at the end of onCreate and again on each
 * pull-to-refresh, both through loadExternaLinks with loggedInUserId.
 */
package com.rennonor.SchoolDiary.activity.v2

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.rey.material.widget.ProgressView
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.valueOrDefault
import com.rennonor.SchoolDiary.activity.BaseActivity
import com.rennonor.SchoolDiary.activity.RtspPlayerActivity
import com.rennonor.SchoolDiary.adapter.CamsRecyclerViewAdapter
import com.rennonor.SchoolDiary.viewmodels.CamLinksActivityViewModel

import kotlin.Pair

class CamLinksActivity : BaseActivity() {

    private val errorTxt by lazy { findViewById<TextView>(com.rennonor.npsdiary.R.id.errorText) }
    private lateinit var viewModel: CamLinksActivityViewModel
    private lateinit var camsAdapter: CamsRecyclerViewAdapter
    private lateinit var swipeContainer: SwipeRefreshLayout
    private lateinit var camsRecylerView: RecyclerView
    private lateinit var progressView: ProgressView
    private lateinit var noCamsLayout: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cam_links)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        viewModel = ViewModelProviders.of(this).get(CamLinksActivityViewModel::class.java)

        // These observers use views that are assigned further down. LiveData only delivers to an
        // owner that is at least started, which happens after onCreate returns. A null list is
        // ignored. Two links, for example, hide the empty layout and reach the adapter as two
        // description-link pairs.
        viewModel.externalLinks.observe(this, Observer {
            if (it == null) return@Observer
            noCamsLayout.visibility =
                if (it.size > 0) View.GONE
                else View.VISIBLE
            camsAdapter.updateLinks(ArrayList(it.map { Pair(it.description, it.link) }))
        })

        // A null loading value counts as not refreshing. When loading ends with no links, whether
        // null or empty, the empty layout is shown even if the links observer never fired.
        viewModel.loading.observe(this, Observer<Boolean> {
            swipeContainer.isRefreshing = it ?: false
            if (it == false) {
                if (viewModel.externalLinks.value?.size.valueOrDefault(0) == 0)
                    noCamsLayout.visibility = View.VISIBLE
            }
        })


        // A null error restores the default message. A real error is written to the error text
        // and, only when at least one link is listed, also shown as a short toast.
        viewModel.error.observe(this, Observer {
            errorTxt.text = it ?: "NO LIVE CAM AVAILABLE"
            if (it != null) {
                if (viewModel.externalLinks.value?.size.valueOrDefault(0) > 0) {
                    Toast.makeText(this@CamLinksActivity, it, Toast.LENGTH_SHORT).show()
                }

            }
        })
        camsAdapter = CamsRecyclerViewAdapter(arrayListOf())
        // The clicked link is handed to the player under the "url" extra.
        camsAdapter.onCamClick = { link ->
            val i = Intent(this@CamLinksActivity, RtspPlayerActivity::class.java)
            i.putExtra("url", link)
            startActivity(i)
        }

        progressView = findViewById(com.rennonor.npsdiary.R.id.progressView)
        noCamsLayout = findViewById(R.id.noCamLayout)
        camsRecylerView = findViewById<RecyclerView>(R.id.camsRecyclerView).apply {
            layoutManager = GridLayoutManager(this@CamLinksActivity, 2)
            adapter = camsAdapter
        }

        camsAdapter.notifyDataSetChanged()
        swipeContainer = findViewById(com.rennonor.npsdiary.R.id.swipeContainer)
        // Pull-to-refresh reloads the same user's links, and the loading observer then stops the
        // spinner.
        swipeContainer.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                viewModel.loadExternaLinks(loggedInUserId)
            }
        })
        // Configure the refreshing colors
        swipeContainer.setColorSchemeColors(
            ContextCompat.getColor(this, android.R.color.holo_blue_bright),
            ContextCompat.getColor(this, android.R.color.holo_green_light),
            ContextCompat.getColor(this, android.R.color.holo_orange_light),
            ContextCompat.getColor(this, android.R.color.holo_red_light)
        )

        viewModel.loadExternaLinks(loggedInUserId)

    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            finish()
        }
        // Returns true for every item, so all menu selections are consumed here, while only the
        // home arrow closes the screen.
        return true
    }

}
