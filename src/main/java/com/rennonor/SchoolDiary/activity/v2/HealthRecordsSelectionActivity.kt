/*
 * Shows a health-records menu and opens GradesSectionActivity from either of its two entries,
 * passing a "tag_ids" extra: "healthRecords" for the vaccination layout and "growth" for the
 * measurement layout. onCreate sets up the toolbar with an up arrow, and onOptionsItemSelected
 * closes the screen when that arrow is pressed.
 */
package com.rennonor.SchoolDiary.activity.v2

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.activity.GradesSectionActivity

class HealthRecordsSelectionActivity : AppCompatActivity(),View.OnClickListener {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.health_record_selection)
        val toolbar = findViewById<Toolbar>(com.rennonor.npsdiary.R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)
        toolbar.title = "Health Records"
    }

    /**
     * Called when a view has been clicked.
     *
     * @param v The view that was clicked.
     */
    override fun onClick(v: View?) {
        if (v!=null&&v.id==R.id.vacciLayout) {
            val intent= Intent(this,GradesSectionActivity::class.java)
            intent.putExtra("tag_ids","healthRecords")
            // CLEAR_TOP with SINGLE_TOP reuses a GradesSectionActivity already at the top of the
            // task instead of stacking another copy; it receives the intent through onNewIntent.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
        }else if (v!=null && v.id==R.id.measurementLayout) {
            val intent=Intent(this,GradesSectionActivity::class.java)
            intent.putExtra("tag_ids","growth")
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivity(intent)
        }

    }


    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item!!.itemId) {
            android.R.id.home -> {
                finish()
            }
        }
        // Returns true for every item, so any menu selection counts as handled, but only the up
        // button has an effect.
        return  true
    }
}
