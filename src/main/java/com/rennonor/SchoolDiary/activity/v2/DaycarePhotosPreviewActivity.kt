/*
 * Shows a vertical list of daycare media handed in by the caller. The JSON string under the
 * "Media" extra is parsed with Gson into a list of DaycareMediaRequest, and that list goes, with
 * the logged-in user id, to DaycarePhotosPreviewAdapter. onCreate sets the layout, keeps the
 * activity as its context and only then runs initViews, because initViews looks up the toolbar and
 * list views. The toolbar's up arrow closes the screen.
 */
package com.rennonor.SchoolDiary.activity.v2

import android.content.Context
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.activity.BaseActivity
import com.rennonor.SchoolDiary.adapter.DaycarePhotosPreviewAdapter
import com.rennonor.SchoolDiary.pojo.DaycareMediaRequest
import com.rennonor.SchoolDiary.util.Logger

class DaycarePhotosPreviewActivity : BaseActivity() {
    private lateinit var context: Context
    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutManager: RecyclerView.LayoutManager
    private lateinit var photosPreviewAdapter: DaycarePhotosPreviewAdapter
    private lateinit var toolbar: Toolbar
    private lateinit var mediaList: ArrayList<DaycareMediaRequest>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.daycare_photos_preview_activity)
        context = this
        initViews()
    }

    private fun initViews() {
        val mediaObj = intent.getStringExtra("Media")
        Logger.logger("MediaObject** = $mediaObj")
        // TypeToken keeps the generic element type for Gson; a plain class literal would lose it
        // to erasure, and the list would hold untyped maps instead of DaycareMediaRequest objects.
        val notificationListType = object : TypeToken<ArrayList<DaycareMediaRequest>>() {}.type
        mediaList = Gson().fromJson(
            mediaObj.toString(),
            notificationListType
        )

        Logger.logger("mediaList = " + mediaList.size)

        toolbar = findViewById(com.rennonor.npsdiary.R.id.toolbar)
        toolbar.setTitle(context.resources.getString(R.string.photos_preview))
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.btn_back)

        recyclerView = findViewById(com.rennonor.npsdiary.R.id.recyclerView)
        // Tells RecyclerView that changes to the adapter's content do not change the
        // RecyclerView's own size, so it can skip laying itself out again.
        recyclerView.setHasFixedSize(true)
        layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        photosPreviewAdapter = DaycarePhotosPreviewAdapter(context,loggedInUserId, mediaList)
        recyclerView.adapter = photosPreviewAdapter
        photosPreviewAdapter.notifyDataSetChanged()
    }

    /**
     * Every menu item is reported as handled by returning true, but only the home (up) item acts,
     * by finishing the activity.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return true
    }
}
