/*
 * Base screen for the daycare entry screens. A subclass supplies headers and the fields of each,
 * and the same field list drives three steps: the entry rows in showEntries, the form in showForm
 * and the values read in formValues. The state that ties these together is headerKey, groupId and
 * the inputs map, and showForm rebuilds them. Picking a header redraws the form and the rows;
 * tapping a row loads that group into the form. save checks the form, then calls onSuccess for a
 * new entry, or asks DayCareHelper for an edit. onSuccess posts, updates or splits through
 * daycareTask and broadcasts a refresh before closing.
 */
package com.rennonor.SchoolDiary.activity.v2

import android.app.Activity
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rey.material.widget.ProgressView
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.activity.BaseActivity
import com.rennonor.SchoolDiary.daycare.DayCareHelper
import com.rennonor.SchoolDiary.fragments.DayCareMultipleSelectChildFragment
import com.rennonor.SchoolDiary.listener.IDayCareHelper
import com.rennonor.SchoolDiary.pojo.Child
import com.rennonor.SchoolDiary.pojo.DaycareFieldsGroupResponse
import com.rennonor.SchoolDiary.pojo.FieldEntry
import com.rennonor.SchoolDiary.pojo.FieldEntryRequest
import com.rennonor.SchoolDiary.services.response.RetrofitResponse
import com.rennonor.SchoolDiary.tasks.DaycareTask
import com.rennonor.SchoolDiary.util.DateUtils

import java.util.Calendar
import java.util.TimeZone

/**
 * The shared shape of the daycare section screens (food, liquid, mood, diaper ...). A subclass
 * names its section headers and the fields of each; this screen shows the day's entries of the
 * default child ("child_id") for the chosen header, a form for a new entry or for the tapped one,
 * and the children it goes to. Saving posts the entry, or updates or splits the tapped entry's
 * group, as DayCareHelper decides.
 */
abstract class DCEntryActivity : BaseActivity(), IDayCareHelper {

    /**
     * TIME shows a text that opens a 12-hour picker, CHOICE a spinner, NUMBER a decimal number
     * field and TEXT a plain text field.
     */
    enum class Kind { TIME, TEXT, NUMBER, CHOICE }

    /**
     * One form field. A CHOICE sends the value at the chosen position and shows its label.
     */
    class Field(val key: String, val label: Int, val kind: Kind, val values: List<String> = listOf(), val labels: Int = 0)

    /** Section header keys with their titles, in spinner order. */
    protected abstract val headers: List<Pair<String, Int>>

    /**
     * Called on every form build, row render and form read, so a given header must always return
     * the same keys in the same order.
     */
    protected abstract fun fields(headerKey: String): List<Field>

    /**
     * The fields of a meal or drink; a drink has no unit and water or milk no name either.
     */
    protected fun mealFields(time: String, name: String?, unit: String?, quantity: String): List<Field> {
        /**
         * listOfNotNull drops a null name or unit; the arguments are field keys, not values.
         */
        return listOfNotNull(
            Field(time, R.string.dc_time, Kind.TIME),
            name?.let { Field(it, R.string.dc_food_item, Kind.TEXT) },
            unit?.let { Field(it, R.string.dc_unit, Kind.TEXT) },
            Field(quantity, R.string.dc_quantity, Kind.NUMBER)
        )
    }

    protected val daycareTask: DaycareTask = (AppRennonor.getAppContext() as AppRennonor).dataTasksComponent.daycareTask
    /**
     * Set from "DateIntent"; a missing extra leaves it at epoch 0.
     */
    protected lateinit var dateTime: Calendar
    /**
     * Stays 0 without "child_id", and then no entry rows are shown.
     */
    private var childId: Long = 0
    /**
     * Starts empty so the first showHeader call always builds the form.
     */
    private var headerKey = ""
    // The group of the entry being edited; null for a new entry.
    private var groupId: Long? = null
    /**
     * Keyed by field key and rebuilt by each showForm, so formValues only sees the form on screen.
     */
    private val inputs = HashMap<String, View>()
    private lateinit var progressView: ProgressView

    /**
     * Looked up from the layout on each access, so it is never stale.
     */
    override val multipleChildrenSelectFragment: DayCareMultipleSelectChildFragment
        get() = supportFragmentManager.findFragmentById(R.id.multipleChildFragment) as DayCareMultipleSelectChildFragment

    override val activity: Activity
        get() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dc_entry)
        childId = intent.getLongExtra("child_id", 0)
        dateTime = Calendar.getInstance()
        dateTime.timeZone = TimeZone.getDefault()
        dateTime.timeInMillis = intent.getLongExtra("DateIntent", 0)
        progressView = findViewById(R.id.progressView)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = resources.getString(headers[0].second)
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.btn_back)
        // A group day sheet sends its children as JSON; they all start selected.
        intent.getStringExtra("child_list")?.let { json ->
            val children: List<Child> = Gson().fromJson(json, object : TypeToken<List<Child>>() {}.type)
            // Replaces any existing selection with the ids of every child passed in.
            multipleChildrenSelectFragment.selectedChildIds = ArrayList(children.map { it.id })
        }
        val spinner = findViewById<Spinner>(R.id.headerSpinner)
        spinner.visibility = if (headers.size > 1) View.VISIBLE else View.GONE
        spinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, headers.map { resources.getString(it.second) })
        // The spinner also reports its initial position 0; the guard in showHeader turns that call
        // into a no-op.
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                showHeader(headers[position].first)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        showHeader(headers[0].first)
    }

    private fun showHeader(key: String) {
        // Reselecting the header on screen must not throw away a form the user is editing.
        if (key == headerKey) return
        headerKey = key
        // Switching header always starts a new entry, because the old group belongs to the other
        // header.
        showForm(null)
        showEntries()
    }

    /**
     * The default child's entries of this header on this day, one row per group, from the local
     * copy the day sheet stored.
     */
    private fun showEntries() {
        val list = findViewById<LinearLayout>(R.id.entriesList)
        list.removeAllViews()
        if (childId <= 0) return
        val entries = daycareTask.daycareQueries.getAllFieldEntries(loggedInUserId, headerKey, DateUtils.getDaycareDate(dateTime), childId, false)
        // One row per group; fields missing from the group are skipped, so a diaper row with a
        // time and the type "wet" reads as the time, " · ", then the label for "wet".
        daycareTask.groupByGroupId(entries).forEach { (group, groupFields) ->
            val row = LayoutInflater.from(this).inflate(android.R.layout.simple_list_item_1, list, false) as TextView
            row.text = fields(headerKey).mapNotNull { field -> groupFields.firstOrNull { it.key == field.key }?.let { displayValue(field, it.value) } }
                .joinToString("  ·  ")
            row.setOnClickListener { showForm(Pair(group, groupFields)) }
            list.addView(row)
        }
    }

    private fun displayValue(field: Field, value: String?): String? {
        // Non-CHOICE fields have no values, so their index is -1 and the raw value is shown, as it
        // is for an unknown choice value.
        val index = field.values.indexOf(value)
        return if (field.kind == Kind.CHOICE && index >= 0) resources.getStringArray(field.labels)[index] else value
    }

    /**
     * Builds the form for a new entry (null) or fills it from an existing group's fields.
     */
    private fun showForm(entry: Pair<Long, ArrayList<FieldEntry>>?) {
        // A null groupId is how save and onSuccess know the form holds a new entry.
        groupId = entry?.first
        findViewById<TextView>(R.id.formTitle).setText(if (entry == null) R.string.dc_new_entry else R.string.dc_edit_entry)
        // The "new entry" link only shows while editing, and resets the form to a new entry.
        findViewById<View>(R.id.newEntry).visibility = if (entry == null) View.GONE else View.VISIBLE
        findViewById<View>(R.id.newEntry).setOnClickListener { showForm(null) }
        val container = findViewById<LinearLayout>(R.id.fieldsContainer)
        container.removeAllViews()
        inputs.clear()
        fields(headerKey).forEach { field ->
            val label = TextView(this)
            label.setText(field.label)
            container.addView(label)
            // A new entry, or a group without this key, gives null, so the field starts at its
            // default.
            val value = entry?.second?.firstOrNull { it.key == field.key }?.value
            val input: View = when (field.kind) {
                Kind.TIME -> TextView(this).apply {
                    // A new time field starts at the current time in the daycare time format.
                    text = value ?: DateUtils.currentSystemTimeForDayCare(this@DCEntryActivity)
                    textSize = 18f
                    setOnClickListener { chooseTime(this) }
                }
                Kind.CHOICE -> Spinner(this).apply {
                    adapter = ArrayAdapter(this@DCEntryActivity, android.R.layout.simple_spinner_dropdown_item, resources.getStringArray(field.labels))
                    // A null or unknown value gives index -1, which falls back to the first
                    // choice.
                    setSelection(field.values.indexOf(value).coerceAtLeast(0))
                }
                else -> EditText(this).apply {
                    setText(value)
                    inputType = if (field.kind == Kind.NUMBER) InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL else InputType.TYPE_CLASS_TEXT
                }
            }
            container.addView(input)
            inputs[field.key] = input
        }
    }

    private fun chooseTime(time: TextView) {
        // The 12-hour text is turned into 24-hour form to read the hour and minute; the picker
        // runs in 12-hour mode and writes 12-hour text back.
        val text = DateUtils.format12TO24(time.text.toString())
        TimePickerDialog(this, { _, hour, minute -> time.text = DateUtils.format24TO12(hour, minute) },
            DateUtils.getHoursORMinutes(text, Calendar.HOUR_OF_DAY), DateUtils.getHoursORMinutes(text, Calendar.MINUTE), false).show()
    }

    private fun formValues(): ArrayList<FieldEntry> {
        val entries = ArrayList<FieldEntry>()
        // EditText is a TextView, so both the time text and the edit fields take the TextView
        // branch; a spinner always yields the value at its position.
        fields(headerKey).forEach { field ->
            val input = inputs[field.key]
            val value = when (input) {
                is Spinner -> field.values[input.selectedItemPosition]
                is TextView -> input.text.toString().trim()
                else -> ""
            }
            // Empty fields are left out, and every entry carries the default child and the
            // screen's date.
            if (value.isNotEmpty()) entries.add(FieldEntry.getField(field.key, value, childId, dateTime))
        }
        return entries
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_loader, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            // The loader menu's update action is the only way to save.
            R.id.action_update -> save()
        }
        return true
    }

    private fun save() {
        if (formValues().isEmpty()) {
            Toast.makeText(this, R.string.dc_enter_details, Toast.LENGTH_SHORT).show()
            return
        }
        if (multipleChildrenSelectFragment.selectedChildIds.isEmpty()) {
            Toast.makeText(this, R.string.please_select_atleast_one_child, Toast.LENGTH_SHORT).show()
            return
        }
        // Only an edited entry can be shared with other children, so only then is there a choice.
        if (groupId == null) onSuccess(false) else DayCareHelper.checkForSuccess(this, groupId)
    }

    /**
     * A new entry is posted for the selected children. An edited one updates its group for all
     * of them (true), or is split off for the selected children only (false).
     */
    override fun onSuccess(updateForAll: Boolean) {
        val request = FieldEntryRequest()
        // Reads the form again at send time, together with the header, the day and the currently
        // selected children.
        request.setFieldEntries(formValues(), headerKey, DateUtils.getDaycareDate(dateTime), ArrayList(multipleChildrenSelectFragment.selectedChildIds))
        progressView.start()
        progressView.visibility = View.VISIBLE
        val onComplete: (RetrofitResponse<DaycareFieldsGroupResponse, String>) -> Unit = {
            progressView.stop()
            progressView.visibility = View.GONE
            if (it.isSuccess) {
                Toast.makeText(this, R.string.dc_saved, Toast.LENGTH_SHORT).show()
                // The broadcast carries the header key so that screens listening for it can reload
                // that section before this one closes.
                sendBroadcast(Intent("com.rennonor.refreshdaycare").putExtra("HeaderKey", headerKey))
                finish()
            } else {
                Toast.makeText(this, R.string.oops_something_went_wrong_please_try_again_later, Toast.LENGTH_SHORT).show()
            }
        }
        // Copying the property to a local value lets the branches below use it as non-null.
        val group = groupId
        when {
            // No group posts new entries; updateForAll posts into the existing group; otherwise
            // the selected children are split off that group.
            group == null -> daycareTask.postFieldEntries(request, loggedInUserId, null, onComplete)
            updateForAll -> daycareTask.postFieldEntries(request, loggedInUserId, group, onComplete)
            else -> daycareTask.splitFieldEntries(request, group, loggedInUserId, onComplete)
        }
    }
}
