/*
 * Lets the user choose grades for a questionnaire, then passes them to CreateQuestionnaireActivity
 * together with the questionnaire details from the incoming intent. SelectGradesViewModel loads
 * the grades for the logged-in user and exposes a filtered list. The activity observes that list
 * and feeds it to SelectGradesAdapter, and the search bar text drives the filter. In edit mode the
 * incoming QuestionnaireResponse gives the preselected grade ids and a converted payload that is
 * sent on. init must run before the observers are attached, because it creates viewModel and
 * adapter.
 */
package com.rennonor.SchoolDiary.activity.v3

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager

import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.adapter.SelectGradesAdapter
import com.rennonor.SchoolDiary.pojo.QuestionnairePayload
import com.rennonor.SchoolDiary.services.models.QuestionnaireResponse
import com.rennonor.SchoolDiary.util.Logger
import com.rennonor.SchoolDiary.util.QuestionnaireUtils
import com.rennonor.SchoolDiary.viewmodels.SelectGradesViewModel

import kotlinx.android.synthetic.main.select_grades_activity.*

class SelectGradesActivity : AppCompatActivity(){

    private lateinit var viewModel: SelectGradesViewModel
    private lateinit var adapter: SelectGradesAdapter
    // Assigned only when isEdit is true, and read only under that same condition in
    // startNextActivity.
    private lateinit var convertedResponse: QuestionnairePayload
    private var isEdit = false
    // Passed to the adapter as its starting selection, so it is empty for a new questionnaire.
    private var selectedGrades: ArrayList<Long> = ArrayList()
    private var checkBoxEnable = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.select_grades_activity)
        init()
        // Null lists are skipped. Each non-null list replaces the adapter's data and redraws every
        // row.
        viewModel.filteredData.observe(this, Observer { grades ->
            if (grades == null) {
                return@Observer
            }
            adapter.dataSource = grades
            adapter.notifyDataSetChanged()
        })
        viewModel.loading.observe(this, Observer { })
    }

    private fun init() {
        isEdit = intent.getBooleanExtra("isEdit", false)

        // The type extra is looked up with a key taken from a string resource. startNextActivity
        // sends it on under that same key.
        if (isEdit) {
            val questionnaireResponse =
                intent.getSerializableExtra("questionnaireResponse") as QuestionnaireResponse
            val type = intent.getStringExtra(resources.getString(R.string.type))
            convertedResponse =
                QuestionnaireUtils.convertQuestionnaireResponse(questionnaireResponse, type)
            // In edit mode gradeIds must be non-null or the !! throws.
            selectedGrades = questionnaireResponse.gradeIds!!
        }

        // loadGrades only starts the load. The grades arrive later through filteredData, which is
        // observed in onCreate.
        viewModel = ViewModelProviders.of(this).get(SelectGradesViewModel::class.java)
        viewModel.loadGrades(AppRennonor.getLoggedInUserId())
        val layoutManager = LinearLayoutManager(this)
        recyclerViewList.layoutManager = layoutManager
        // Unchecking any grade clears the select-all box
        adapter = SelectGradesAdapter(
            this,
            ArrayList(),
            selectedGrades
        ) { state ->
            if (!state) selectAllCheckBox.isChecked = false
        }
        recyclerViewList.adapter = adapter
        adapter.notifyDataSetChanged()
        // The listener is added only after viewModel exists, because every text change calls into
        // it.
        searchBar.addTextChangedListener(textWatcher)

        // The box's new state is read on click. Checking it selects every grade. Unchecking it
        // clears every grade only while checkBoxEnable is false.
        selectAllCheckBox.setOnClickListener {
            Logger.logger("select all checked: " + selectAllCheckBox.isChecked + " ")
            if (selectAllCheckBox.isChecked){
                adapter.setAllChecked(true)
            }
            else {
                if (!checkBoxEnable){
                    adapter.setAllChecked(false)
                }
            }
        }
    }

    // The property is built when the activity is constructed, before onCreate. It uses viewModel
    // only inside onTextChanged, which runs after init.
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {

        }

        // The whole current text, or null, goes to the view model on each change, not just the
        // part that changed.
        override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {

            viewModel.searchGrades(charSequence?.toString())
        }

        override fun afterTextChanged(editable: Editable?) {

        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // menu_next_button supplies the action_next_button item handled below.
        menuInflater.inflate(R.menu.menu_next_button, menu)
        return true
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        when (id) {
            android.R.id.home -> finish()
            R.id.action_next_button -> {
                startNextActivity()
            }
        }
        return true
    }

    // Title, type and validity extras are copied unchanged from the incoming intent. A missing
    // extra is sent on as null.
    private fun startNextActivity() {
        Logger.logger("adapter.selectedGrades " + adapter.selectedGrades)
        val intent = Intent(this, CreateQuestionnaireActivity::class.java)
        intent.putExtra(resources.getString(R.string.type), getIntent().getStringExtra(resources.getString(R.string.type)))
        intent.putExtra("questionnaireTitle", getIntent().getStringExtra("questionnaireTitle"))
        intent.putExtra("questionnaireValidityFrom", getIntent().getStringExtra("questionnaireValidityFrom"))
        intent.putExtra("questionnaireValidity", getIntent().getStringExtra("questionnaireValidity"))
        if (isEdit){
            if (convertedResponse != null){
                intent.putExtra("isEdit", true)
                intent.putExtra("questionResponse", convertedResponse)
            }
        }

        // Sends the adapter's selection as it stands at tap time, including any select-all or
        // search changes.
        intent.putExtra("grade_details", adapter.selectedGrades)
        startActivity(intent)
        // Finishing here removes this screen, so going back from the next screen does not return
        // to it.
        this.finish()
    }




}
