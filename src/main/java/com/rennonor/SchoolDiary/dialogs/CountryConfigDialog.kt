/*
 * Shows a full-screen, transparent dialog for one country, which it receives as JSON in its
 * arguments. When the view is created, it requests that country's configuration through
 * CountryService on the IO dispatcher and shows a progress view until the result arrives. Its
 * coroutines run in a scope backed by sJob, and their children are cancelled in onDestroyView. The
 * dialog must be built with create() so that the country argument exists, and tapping the root
 * layout dismisses it.
 */
package com.rennonor.SchoolDiary.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.RelativeLayout
import androidx.fragment.app.DialogFragment
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rey.material.widget.ProgressView
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.pojo.CountryCode
import com.rennonor.SchoolDiary.services.CountryService
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.services.awaitResult
import com.rennonor.SchoolDiary.toJson
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CountryConfigDialog : DialogFragment(), CoroutineScope {
    /**
     * The context is rebuilt from Main plus sJob on each access. Because sJob is a SupervisorJob,
     * one failing child does not cancel the others.
     */
    override val coroutineContext: CoroutineContext get() = Dispatchers.Main + sJob

    companion object {
        const val TAG = "otp-dialog"
        const val ARG_COUNTRY = "country"

        /**
         * The country is stored as a JSON string and read back with Gson in onViewCreated, so
         * CountryCode must survive that round trip.
         */
        fun create(country: CountryCode) = CountryConfigDialog()
                .apply {
                    arguments = Bundle()
                            .apply {
                                putString(ARG_COUNTRY, country.toJson())
                            }
                }
    }

    /**
     * Only its children are cancelled on view destruction, so the job stays active and a recreated
     * view in the same fragment can launch again.
     */
    val sJob = SupervisorJob()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.country_config_change_dailog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The transparent window and full-size layout let the inflated layout cover the whole
        // screen.
        dialog?.apply {
            window?.apply {
                setBackgroundDrawableResource(android.R.color.transparent)
                setLayout(MATCH_PARENT, MATCH_PARENT)
            }
        }
        requireView().findViewById<RelativeLayout>(R.id.root)
                .setOnClickListener {
                    dismiss()
                }
        // This throws if the fragment was created without arguments, which is why create() is the
        // expected entry point.
        val countryCode = arguments!!.run {
            val country = getString(ARG_COUNTRY)
            Gson().fromJson<CountryCode>(country, object : TypeToken<CountryCode>() {}.type)
        }
        // The application must be AppRennonor, because the Retrofit instance comes from its
        // netComponent.
        val service = (activity!!.application as AppRennonor).netComponent.retrofit.create(CountryService::class.java)
        requireView().findViewById<ProgressView>(R.id.progressView).start()
        requireView().findViewById<ProgressView>(R.id.progressView).visibility = View.VISIBLE
        launch(Dispatchers.IO) {
            val result = service.getCountryConfig(countryCode.code).awaitResult()
            // Views may only be touched on Main, and the progress view is stopped and hidden
            // whatever the result is.
            withContext(Dispatchers.Main) {
                requireView().findViewById<ProgressView>(R.id.progressView).stop()
                requireView().findViewById<ProgressView>(R.id.progressView).visibility = View.GONE
                when (result) {
                    is Result.Ok -> {
                    }
                    else -> {}
                }
            }
        }
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroyView() {
        // This cancels an in-flight request, so its Main block does not call requireView after the
        // view is gone.
        sJob.cancelChildren()
        super.onDestroyView()
    }

    override fun getTheme(): Int = R.style.Theme_MyApp_FullWindow
}
