/*
 * Shows a picker of country codes and returns the chosen one to the caller. The list comes from
 * CountryCode.getCountryCodes, given the caller's "dialCode" extra. A tap on a row runs
 * onCountryClick, which puts the country as JSON under INTENT_COUNTRY, sets RESULT_CODE as the
 * result and finishes.
 */
package com.rennonor.SchoolDiary.activity.v2

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.toJson
import com.rennonor.SchoolDiary.pojo.CountryCode

class CountryPickerActivity : AppCompatActivity() {
    private val onCountryClick: (CountryCode) -> Unit = { country: CountryCode ->
        Intent().apply {
            putExtra(INTENT_COUNTRY, country.toJson())
            setResult(RESULT_CODE, this)
            finish()
        }
    }
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: CountriesAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_country_picker)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        viewManager = LinearLayoutManager(this)

        viewAdapter =
                CountriesAdapter(
                    CountryCode.getCountryCodes(
                        this@CountryPickerActivity,
                        intent.getIntExtra("dialCode", 0)
                    )
                ).apply {
                    onCountryClick = this@CountryPickerActivity.onCountryClick
                }

        recyclerView = findViewById<RecyclerView>(R.id.my_recycler_view).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            adapter = viewAdapter

        }

    }

    /**
     * The result uses RESULT_CODE instead of RESULT_OK, so a caller must match this value and read
     * the JSON string stored under INTENT_COUNTRY.
     */
    companion object {
        val RESULT_CODE: Int
            get() = 982
        val INTENT_COUNTRY: String
            get() = "country"
    }

}
