/*
 * Lets the user pick contacts, or only view a given list, before passing them on. Intent extras
 * set the mode: "canOnlyView" shows the passed-in list as it is, and "isEdit" picks which menu
 * action appears. In the other modes the view model loads contacts for the logged-in user, and
 * search-box text filters them. The activity observes the view model's error, filtered-data and
 * loading streams and updates the adapter and spinner from them. The menu action either returns
 * the selection to the caller or opens IncidentReportingActivity with it.
 */
package com.rennonor.SchoolDiary.activity.v3

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rey.material.widget.ProgressView
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.adapter.AllContactsAdapter
import com.rennonor.SchoolDiary.viewmodels.AllContactsViewModel
import java.io.Serializable

class AllContactActivity : AppCompatActivity() {
    private lateinit var viewModel: AllContactsViewModel
    private lateinit var adapter: AllContactsAdapter
    /**
     * When true, the search box is hidden, the adapter shows only the passed-in selection, and
     * both menu actions are hidden.
     */
    private var canOnlyView = false
    /**
     * Chooses the trim action, which returns a result, over the next action, which opens
     * IncidentReportingActivity; canOnlyView overrides both.
     */
    private var isEdit = false

    /**
     * Replaced by the "selectedContacts" extra when one is present, then handed to the adapter.
     * Its size decides whether trim or next may proceed.
     */
    var selectedContacts: ArrayList<Any> = ArrayList()

    /**
     * On every edit, the watcher sends the whole current text to the view model's search. Results
     * come back through the filteredData observer, not through a return value. A null sequence is
     * passed on as null.
     */
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(
            cs: CharSequence?,
            start: Int,
            count: Int,
            after: Int
        ) {
        }

        override fun onTextChanged(cs: CharSequence?, start: Int, before: Int, count: Int) {
            viewModel.searchChildren(cs?.toString())
        }

        override fun afterTextChanged(s: Editable?) {}
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_all_contact)
        init()
    }

    private fun init() {
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        toolbar.title = "Select contacts"
        setSupportActionBar(findViewById(R.id.toolbar) as Toolbar?)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        val ctx = this
        val layoutManager = LinearLayoutManager(ctx)
        findViewById<RecyclerView>(R.id.recyclerView).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        findViewById<EditText>(R.id.searchBar).addTextChangedListener(textWatcher)

        // The extras are read before the adapter is built, because the adapter's constructor takes
        // canOnlyView.
        canOnlyView = intent.getBooleanExtra("canOnlyView", false)
        isEdit = intent.getBooleanExtra("isEdit", false)
        viewModel = ViewModelProviders.of(this).get(AllContactsViewModel::class.java)

        // The extra is cast to ArrayList<Any> without checking its type, so the caller must put an
        // ArrayList under this key.
        if (intent.getSerializableExtra("selectedContacts") != null)
            selectedContacts =
                intent.getSerializableExtra("selectedContacts") as ArrayList<Any>

        // The adapter starts empty. It is filled either directly from selectedContacts below or
        // later by the filteredData observer.
        adapter = AllContactsAdapter(ctx, ArrayList(), canOnlyView, selectedContacts)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        adapter.notifyDataSetChanged()

        // View-only mode shows the passed selection without any database load. Otherwise contacts
        // load for the logged-in user and arrive through filteredData.
        if (canOnlyView) {
            findViewById<LinearLayout>(R.id.searchContainer).visibility = View.GONE
            adapter.dataSource = selectedContacts
            adapter.notifyDataSetChanged()
        } else
            viewModel.loadContactsFromDb(AppRennonor.getLoggedInUserId())

        // Any error shows a generic toast and stops and hides the spinner, because the loading
        // stream may not report false afterwards.
        viewModel.getError().observe(this, Observer {
            Toast.makeText(
                this,
                resources.getString(R.string.oops_something_went_wrong_please_try_again_later),
                Toast.LENGTH_SHORT
            ).show()
            findViewById<ProgressView>(R.id.progressView).stop()
            findViewById<ProgressView>(R.id.progressView).visibility = View.GONE
        })

        // A null emission is ignored, so the list keeps whatever it showed before.
        viewModel.filteredData.observe(this, Observer {
            if (it == null)
                return@Observer
            adapter.dataSource = it
            adapter.notifyDataSetChanged()
        })

        // Only an exact true shows the spinner; false or null hides it.
        viewModel.getLoading().observe(this, Observer {
            if (it == true)
            {
                findViewById<ProgressView>(R.id.progressView).start()
                findViewById<ProgressView>(R.id.progressView).visibility = View.VISIBLE
            } else {
                findViewById<ProgressView>(R.id.progressView).visibility = View.GONE
                findViewById<ProgressView>(R.id.progressView).stop()
            }
        })
    }

    /**
     * Both menus are inflated and then toggled. With isEdit=true only trim shows, otherwise only
     * next shows. canOnlyView=true hides both, whatever isEdit is.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_next_button, menu)
        inflater.inflate(R.menu.menu_trim, menu)
        val trimMenuItem: MenuItem = menu.findItem(R.id.trim)
        val nextMenuItem: MenuItem = menu.findItem(R.id.action_next_button)
        if (isEdit) {
            trimMenuItem.isVisible = true
            nextMenuItem.isVisible = false
        } else {
            trimMenuItem.isVisible = false
            nextMenuItem.isVisible = true
        }
        if (canOnlyView) {
            trimMenuItem.isVisible = false
            nextMenuItem.isVisible = false
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
            // With at least one contact, the selection goes back to the caller with RESULT_OK and
            // the activity closes. With none, a toast appears and the screen stays open.
            R.id.trim -> {
                if (selectedContacts.size > 0) {
                    val returnIntent = Intent()
                    returnIntent.putExtra("selectedContacts", selectedContacts as Serializable)
                    setResult(Activity.RESULT_OK, returnIntent)
                    finish()
                } else
                    Toast.makeText(
                        this,
                        "No contact selected. Please select at least one contact",
                        Toast.LENGTH_SHORT
                    ).show()
            }
            R.id.action_next_button -> {
                if (selectedContacts.size > 0) {
                   startNextActivity()
                } else
                    Toast.makeText(
                        this,
                        "No contact selected. Please select at least one contact",
                        Toast.LENGTH_SHORT
                    ).show()
            }
        }
        // Every item counts as handled, including ids not matched above.
        return true
    }

    /**
     * Sends the adapter's selectedContacts list on and then finishes, so pressing back from the
     * next screen skips this one.
     */
    private fun startNextActivity()
    {
        val newIntent = Intent(this, IncidentReportingActivity::class.java);
        newIntent.putExtra("selectedContacts", adapter.selectedContacts as Serializable)
        startActivity(newIntent)
        finish()
    }
}
