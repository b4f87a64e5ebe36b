/*
 * Lets the user confirm or change a country, then fetches that country's configuration and hands
 * its verification methods back to the calling screen. onCreate reads the country JSON from the
 * launching intent and calls loadCountry. loadCountry shows the progress group, updates the flag
 * and name, queries CountryService on the IO dispatcher and switches to Main to handle the answer.
 * A configuration with an email or phone method is returned under RESULT_DATA and the screen
 * finishes; any other outcome shows the error group, whose retry button reloads the stored
 * country. Picking another country through CountryPickerActivity restarts the load.
 */
package com.rennonor.SchoolDiary.activity.v3

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rey.material.widget.ProgressView
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.activity.v2.CountryPickerActivity
import com.rennonor.SchoolDiary.pojo.CountryCode
import com.rennonor.SchoolDiary.services.CountryService
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.services.awaitResult
import com.rennonor.SchoolDiary.toJson
import com.rennonor.SchoolDiary.util.Constants
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Date
import kotlin.coroutines.CoroutineContext

class CountryConfigActivity : AppCompatActivity(), CoroutineScope {

    /**
     * Coroutines started with launch inherit Dispatchers.Main unless given another dispatcher, and
     * the supervisor keeps one failed child from cancelling the others.
     */
    private val supervisorJob = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = supervisorJob + Dispatchers.Main

    /**
     * Assigned by every loadCountry call, so the retry button reloads whichever country was
     * requested last.
     */
    lateinit var country: CountryCode
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_country_config)
        if (Constants.APP_FLAVOR == Constants.AppFlavor.Zoment) {
            findViewById<ConstraintLayout>(R.id.rootView).setBackgroundColor(Color.parseColor("#FF03A9F4"))
        }
        // ARG_COUNTRY is expected to hold a CountryCode serialized as JSON by Gson.
        val strCountry = intent.getStringExtra(ARG_COUNTRY)
        val countryType = object : TypeToken<CountryCode>() {}.type
        loadCountry(Gson().fromJson<CountryCode>(strCountry, countryType))

        findViewById<MaterialButton>(R.id.changeCountryButton).setOnClickListener {
            // The picker's RESULT_CODE is passed as the request code, but onActivityResult matches
            // the result code against that same constant.
            startActivityForResult(
                Intent(this@CountryConfigActivity, CountryPickerActivity::class.java),
                CountryPickerActivity.RESULT_CODE
            )
        }
        findViewById<MaterialButton>(R.id.retryButton).setOnClickListener {
            loadCountry(country)
        }

    }

    fun loadCountry(country: CountryCode) {
        // Queued with post so the groups change after the current UI message, before the network
        // answer arrives.
        findViewById<ProgressView>(R.id.progressView).post {
            findViewById<Group>(R.id.progressGroup).visibility = View.VISIBLE
            findViewById<Group>(R.id.errorGroup).visibility = View.GONE
            findViewById<ProgressView>(R.id.progressView).start()
        }

        this.country = country
        // The flag URL uses the lowercased code, e.g. a code of "DE" loads .../de/flat/64.png.
        Glide.with(this@CountryConfigActivity)
            .load("https://www.countryflags.io/${country.code.toLowerCase()}/flat/64.png")
            .into(findViewById<ImageView>(R.id.countryFlag))

        findViewById<TextView>(R.id.countryName).text = country.name

        launch(Dispatchers.IO) {

            val countryService =
                (application as AppRennonor).netComponent.retrofit
                    .create(CountryService::class.java)

            // Example: an answer after 400 ms adds a 1100 ms delay, while an answer after 2000 ms
            // adds none.
            val started = Date().time
            val result = countryService.getCountryConfig(country.code).awaitResult()
            // Keep the progress indicator visible for at least 1.5 seconds
            val time2 = Date().time - started
            if (time2 < 1500) {
                delay(1500 - time2)
            }
            // The view changes and finish must run on the main thread, so the IO coroutine
            // switches back to Main.
            withContext(Dispatchers.Main) {
                if (result is Result.Ok) {
                    val methods = result.value.verificationMethods
                    // Matching ignores case, so "EMAIL" or "Phone" both count; an empty method
                    // list gives false and shows the error group.
                    val hasEmailOrPhone = methods.any {
                        it.name.equals("email", true) || it.name.equals(
                            "phone",
                            true
                        )
                    }

                    findViewById<ProgressView>(R.id.progressView).stop()
                    if (hasEmailOrPhone) {
                        val resultIntent = Intent()
                        resultIntent.putExtra(
                            RESULT_DATA,
                            result.value.verificationMethods.toJson()
                        )
                        // The caller receives 7667 as its result code rather than RESULT_OK, with
                        // the methods list as JSON.
                        setResult(
                            RESULT_CODE,
                            resultIntent
                        )
                        finish()
                    } else {
                        findViewById<Group>(R.id.progressGroup).visibility = View.GONE
                        findViewById<Group>(R.id.errorGroup).visibility = View.VISIBLE
                    }


                } else {
                    // Any non-Ok result, such as a network or HTTP failure, takes this path and
                    // shows the same error group as a country with no usable methods.
                    findViewById<ProgressView>(R.id.progressView).stop()
                    findViewById<Group>(R.id.progressGroup).visibility = View.GONE
                    findViewById<Group>(R.id.errorGroup).visibility = View.VISIBLE
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the result code is compared; a result without data is ignored and the current
        // country stays shown.
        if (resultCode == CountryPickerActivity.RESULT_CODE && data != null) {
            val str = data.getStringExtra(CountryPickerActivity.INTENT_COUNTRY)
            val mapType = object : TypeToken<CountryCode>() {}.type
            val country = Gson().fromJson<CountryCode>(str, mapType)
            findViewById<TextView>(R.id.countryName).text = country.name
            Glide.with(this@CountryConfigActivity)
                .load("https://www.countryflags.io/${country.code.toLowerCase()}/flat/64.png")
                .into(findViewById<ImageView>(R.id.countryFlag))

            loadCountry(country)

        }
    }

    override fun onBackPressed() {
        // Back navigation is disabled on this screen
    }

    companion object {

        const val RESULT_DATA = "result-data"
        val RESULT_CODE = 7667
        const val ARG_COUNTRY = "country"
    }
}
