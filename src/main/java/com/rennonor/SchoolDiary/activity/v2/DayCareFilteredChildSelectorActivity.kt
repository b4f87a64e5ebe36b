/*
 * Lets the user pick children from a pre-filtered list of day-care activity groups passed in by
 * the launching intent, and returns the chosen child ids as an activity result. init() reads the
 * already-selected ids and a JSON array of groups from the intent, attaches a ChildSelectorAdapter
 * to the recycler view, and hands the parsed groups to the view model. The view model's
 * filteredData then refills the adapter each time it publishes a non-null list. Each search-bar
 * edit is forwarded to the view model, and the update menu action sends back the adapter's
 * selected ids.
 */
package com.rennonor.SchoolDiary.activity.v2

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.activity.BaseActivity
import com.rennonor.SchoolDiary.adapter.ChildSelectorAdapter
import com.rennonor.SchoolDiary.models.DayCareActivityModel.DayCareActivityGroup
import com.rennonor.SchoolDiary.toJson
import com.rennonor.SchoolDiary.util.Common
import com.rennonor.SchoolDiary.util.FontUtils
import com.rennonor.SchoolDiary.util.Logger
import com.rennonor.SchoolDiary.viewmodels.DayCareFilteredChildSelectorActivityViewModel
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone

class DayCareFilteredChildSelectorActivity : BaseActivity() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutManager: RecyclerView.LayoutManager
    private lateinit var searchBar: EditText
    private lateinit var selectAllCheckBox: CheckBox
    private var selectAllLayout: RelativeLayout? = null
    private lateinit var childAdapter: ChildSelectorAdapter
    /**
     * Used for the action bar subtitle, so today shows as a day number and short month name such
     * as "05 Mar" in the default locale.
     */
    internal val formatter = SimpleDateFormat("dd MMM")
    private lateinit var dateTime: Calendar
    /**
     * While this stays false, unticking the select-all box clears every row rather than leaving
     * the selection as it was.
     */
    private var checkBoxEnable: Boolean = false
    private lateinit var searchChild: String
    private lateinit var viewModel: DayCareFilteredChildSelectorActivityViewModel

    private val textWatcher = object : TextWatcher {
        override fun onTextChanged(
            s: CharSequence?,
            start: Int,
            before: Int,
            count: Int
        ) {
            // Every keystroke triggers a new search; a null text is passed through as null rather
            // than as an empty string.
            viewModel.searchChildren(s?.toString())
        }

        override fun beforeTextChanged(
            s: CharSequence?,
            start: Int,
            count: Int,
            after: Int
        ) {

        }

        override fun afterTextChanged(s: Editable?) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.daycare_child_filter_activity)
        init()
    }

    private fun init() {
        // Only the current date is needed, for the subtitle shown by Common.showActionBar below.
        dateTime = Calendar.getInstance()
        dateTime.timeZone = TimeZone.getDefault()

        // The earlier selection arrives under the same "child_list" key that the result is sent
        // back under, so the caller can reopen this screen with its previous choice.
        val selectedChildIds = intent.getSerializableExtra("child_list") as ArrayList<Long>
        searchChild = intent.getStringExtra("tag_ids")


        Common.showActionBar(
            this,
            resources.getString(R.string.select_a_child),
            formatter.format(dateTime.time)
        )

        recyclerView = findViewById(com.rennonor.npsdiary.R.id.recyclerViewList)
        recyclerView.setHasFixedSize(true)
        layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager


        searchBar = findViewById(com.rennonor.npsdiary.R.id.searchBar)
        searchBar.addTextChangedListener(textWatcher)

        selectAllCheckBox = findViewById(com.rennonor.npsdiary.R.id.selectAllCheckBox)
        selectAllLayout = findViewById(R.id.selectAllLayout)

        val textSelectAll: TextView = findViewById(R.id.textSelectAll)
        searchBar.visibility = View.VISIBLE
        FontUtils.setFont(this, textSelectAll, FontUtils.MYRIADPRO_SEMIBOLD, FontUtils.FONT_SIZE_LARGE)

        //User interactions
        selectAllCheckBox.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Logger.logger("select all checked: " + selectAllCheckBox.isChecked + " " + selectedChildIds.size)

                if (childAdapter != null) {
                    // Ticking always selects every row, while unticking clears them only when
                    // checkBoxEnable is false.
                    if (selectAllCheckBox.isChecked) {
                        childAdapter?.setAllChecked(true)
                    } else if (!checkBoxEnable) {
                        childAdapter?.setAllChecked(false)
                    }

                }
            }
        })

        // The adapter starts with no rows until filteredData delivers data; its callback unticks
        // the select-all box whenever the adapter reports false.
        childAdapter = ChildSelectorAdapter(
            this, ArrayList(),
            selectedChildIds
        ) { hasNext -> if (!hasNext) selectAllCheckBox!!.isChecked = false }
        recyclerView?.adapter = childAdapter

        viewModel = ViewModelProviders.of(this).get(DayCareFilteredChildSelectorActivityViewModel::class.java)
        // Null results are skipped, and a non-null result replaces the whole data source and
        // redraws the list.
        viewModel.filteredData.observe(this, Observer { result ->
            if (result == null) return@Observer
            childAdapter.dataSource = result
            childAdapter.notifyDataSetChanged()
        })

        val data = intent.getStringExtra("filteredData")
        // A TypeToken keeps the array's element type, so Gson builds DayCareActivityGroup objects
        // and not generic maps.
        val type = object : TypeToken<Array<DayCareActivityGroup>>() {}.type
        Logger.logger("Group $data")
        val json = Gson().fromJson<Array<DayCareActivityGroup>>(data, type)
        Logger.logger("Group ${json.toJson()}")

        // Loading is started only after the observer is registered, so the first result reaches
        // the adapter.
        viewModel.loadChildren(loggedInUserId, json)


    }

    /**
     * The inflated menu supplies the action_update item handled below.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_loader, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            android.R.id.home -> finish()
            R.id.action_update -> {
                // With nothing selected, a toast is shown and the screen stays open without
                // setting a result.
                if (childAdapter.selectedChildIds.size == 0)
                    Toast.makeText(
                        this@DayCareFilteredChildSelectorActivity,
                        resources.getString(R.string.please_select_atleast_one_child),
                        Toast.LENGTH_SHORT
                    ).show()
                else {
                    val intent = Intent()
                    // The cast selects the Serializable overload of putExtra so the id list can
                    // travel in the intent.
                    intent.putExtra("child_list", childAdapter.selectedChildIds as Serializable)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }

        }
        // Returns true for every item, so even unmatched items count as handled here.
        return true
    }
}
