/*
 * Shows a searchable, checkable list of a grade's children and returns the chosen ids. onCreate
 * reads the grade and the starting selection from the intent, wires the select-all box and the
 * search field to the current adapter, and builds the list through showChildren. Subclasses change
 * what is listed (loadChildren), whether several can be picked (isMultiSelect) and what happens on
 * confirm (onChildrenSelected). The selectedChildIds list handed to every adapter is the same list
 * the update action checks and sends back.
 */
package com.rennonor.SchoolDiary.activity.v2

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.activity.BaseActivity
import com.rennonor.SchoolDiary.adapter.ChildsFilterAdapter
import com.rennonor.SchoolDiary.pojo.Child
import com.rennonor.SchoolDiary.pojo.DayCareHeader

/**
 * Picks the children of a daycare entry among those of "gradeId". The ids in "child_list" start
 * selected, and the selection goes back under the same key.
 */
open class DayCareChildSelectActivity : BaseActivity() {

    /**
     * Stays 0 when the intent has no "gradeId".
     */
    protected var gradeId: Long = 0
    /**
     * The same list object is passed to every adapter that showChildren builds.
     */
    protected lateinit var selectedChildIds: ArrayList<Long>
    /**
     * Replaced on every showChildren call, so listeners on it must be set again afterwards.
     */
    protected var adapter: ChildsFilterAdapter? = null

    /**
     * Open so subclasses can switch off multi-select. It hides the select-all box and the update
     * menu, and it is passed to the adapter.
     */
    protected open val isMultiSelect = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_day_care_child_select)
        gradeId = intent.getLongExtra("gradeId", 0)
        // A missing extra gives an empty selection rather than null.
        selectedChildIds = (intent.getSerializableExtra("child_list") as ArrayList<Long>?) ?: ArrayList()
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = resources.getString(R.string.select_a_child)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.btn_back)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        findViewById<CheckBox>(R.id.selectAll).visibility = if (isMultiSelect) View.VISIBLE else View.GONE
        // Checks or unchecks every row to match the box's new state.
        findViewById<CheckBox>(R.id.selectAll).setOnClickListener { adapter?.setAllChecked((it as CheckBox).isChecked) }
        findViewById<EditText>(R.id.searchBar).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // A null text is filtered as an empty string.
                adapter?.getFilter()?.filter(s ?: "")
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        // Draws the list at once without section counts; subclasses may call showChildren again
        // with headers.
        showChildren(null)
    }

    /**
     * Reads the grade's children from the local database, using the grade id as a string.
     */
    protected open fun loadChildren(): ArrayList<Child> = db.getChildren(gradeId.toString())

    /**
     * Lists the children again, with each one's count of filled sections when headers are given.
     */
    protected fun showChildren(headers: List<DayCareHeader>?) {
        // A new adapter is built on every call, so search text typed earlier is not applied until
        // it changes again. headers != null is passed as a flag alongside the headers themselves.
        // The lambda lets the adapter set the select-all box's state.
        adapter = ChildsFilterAdapter(this, loadChildren(), headers != null, true, isMultiSelect, selectedChildIds,
            { checked -> findViewById<CheckBox>(R.id.selectAll).isChecked = checked }, headers)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Without multi-select no menu is inflated, so the update action, and with it
        // onChildrenSelected, is never reached from this class.
        if (isMultiSelect) menuInflater.inflate(R.menu.menu_loader, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            // An empty selection shows a toast and keeps the screen open.
            R.id.action_update -> if (selectedChildIds.isEmpty())
                Toast.makeText(this, R.string.please_select_atleast_one_child, Toast.LENGTH_SHORT).show()
            else onChildrenSelected()
        }
        // Every item is reported as handled, including ones that do nothing.
        return true
    }

    protected open fun onChildrenSelected() {
        // Returns the list under "child_list", the key it was read from.
        setResult(RESULT_OK, Intent().putExtra("child_list", selectedChildIds))
        finish()
    }
}
