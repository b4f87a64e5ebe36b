/*
 * Lists a child's daycare photos for one day and starts adding more. onCreate fixes the child and
 * the day from the intent. onResume queries the stored photo entries for that day and rebuilds the
 * list, so photos posted elsewhere appear on return. The add button opens the gallery for a
 * result, and a successful pick passes the chosen paths, the child, the day and the grade to
 * DaycarePhotoPostActivity.
 */
package com.rennonor.SchoolDiary.activity.v2

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.activity.BaseActivity
import com.rennonor.SchoolDiary.adapter.DaycarePhotosListAdapter
import com.rennonor.SchoolDiary.tasks.DaycareTask
import com.rennonor.SchoolDiary.util.DateUtils

import java.util.Calendar
import java.util.TimeZone

/**
 * The day's daycare photos of the child ("child_id"), newest group first. Adding photos picks them
 * from the gallery and hands them to the photo post screen.
 */
class DayCarePhotosListActivity : BaseActivity() {

    /**
     * Taken from the application's component when the activity object is built, not in onCreate.
     */
    private val daycareTask: DaycareTask = (AppRennonor.getAppContext() as AppRennonor).dataTasksComponent.daycareTask
    /**
     * Stays 0 when the intent has no "child_id".
     */
    private var childId: Long = 0
    private lateinit var dateTime: Calendar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_day_care_photos_list)
        childId = intent.getLongExtra("child_id", 0)
        dateTime = Calendar.getInstance()
        dateTime.timeZone = TimeZone.getDefault()
        // A missing "DateIntent" gives 0 millis, the start of the epoch rather than today.
        dateTime.timeInMillis = intent.getLongExtra("DateIntent", 0)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = resources.getString(R.string.photos)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.btn_back)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<FloatingActionButton>(R.id.addPhotos).setOnClickListener {
            // The gallery screen closes at once without an action.
            startActivityForResult(Intent(this, CustomGalleryActivity::class.java).setAction(Intent.ACTION_PICK), REQUEST_PHOTOS)
        }
    }

    /**
     * Runs on every resume, so entries added by the post screen appear after returning.
     */
    override fun onResume() {
        super.onResume()
        // "m97ekj" is passed as the field key, together with the day formatted by DateUtils and
        // the child.
        val photos = daycareTask.getMediaFieldEntries(loggedInUserId, "m97ekj", DateUtils.getDaycareDate(dateTime), childId)
        // The empty text replaces the list when no entries come back.
        findViewById<TextView>(R.id.emptyText).visibility = if (photos.isEmpty()) View.VISIBLE else View.GONE
        // A new adapter is built on each resume from the fresh query.
        findViewById<RecyclerView>(R.id.recyclerView).adapter = DaycarePhotosListAdapter(this, photos, childId, supportFragmentManager, loggedInUserId)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result, such as leaving the gallery without picking, does nothing.
        if (requestCode == REQUEST_PHOTOS && resultCode == Activity.RESULT_OK) {
            val intent = Intent(this, DaycarePhotoPostActivity::class.java)
            // The gallery's "all_path" list is passed on under "tag_ids". A null data intent
            // passes a null list.
            intent.putStringArrayListExtra("tag_ids", data?.getStringArrayListExtra("all_path"))
            intent.putExtra("child_id", childId)
            intent.putExtra("DateIntent", dateTime.timeInMillis)
            // getIntent() is used because the local intent hides the property. The grade id comes
            // from this screen's own extras, and is 0 when absent.
            intent.putExtra("gradeId", getIntent().getLongExtra("gradeId", 0))
            startActivity(intent)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        return true
    }

    companion object {
        /**
         * Request code matched in onActivityResult to recognise the gallery's answer.
         */
        private const val REQUEST_PHOTOS = 1
    }
}
