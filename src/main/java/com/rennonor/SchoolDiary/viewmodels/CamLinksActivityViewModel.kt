/*
 * Fetches one user's camera links through the app's injected links task and exposes the links, a
 * loading flag and an error message as LiveData. Each LiveData is created lazily by its getter.
 * loadExternaLinks posts only to those already created, so observers must read the getters before
 * calling it. Loads run as coroutines on the main dispatcher under a supervisor job, and that
 * job's children are cancelled when the view model is cleared.
 */
package com.rennonor.SchoolDiary.viewmodels

import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.pojo.ExternalLinks
import com.rennonor.SchoolDiary.services.NullableResult
import com.rennonor.SchoolDiary.tasks.IExternalLinksTask

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class CamLinksActivityViewModel(application: Application) : AndroidViewModel(application),
    CoroutineScope {

    /**
     * A SupervisorJob means one failed load does not cancel the scope, so later loads can still
     * launch.
     */
    val sJob: Job = SupervisorJob()
    private var _externalLinks: MutableLiveData<ArrayList<ExternalLinks>>? = null
    private var _loading: MutableLiveData<Boolean>? = null
    private var _error: MutableLiveData<String>? = null


    private val externalLinksTask: IExternalLinksTask =
        (getApplication<AppRennonor>()).dataTasksComponent.externalLinksTask

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + sJob


    val externalLinks: MutableLiveData<ArrayList<ExternalLinks>>
        get() {
            if (_externalLinks == null) _externalLinks = MutableLiveData()
            return _externalLinks!!
        }

    val loading: MutableLiveData<Boolean>
        get() {
            if (_loading == null) _loading = MutableLiveData()
            return _loading!!
        }

    val error: MutableLiveData<String>
        get() {
            if (_error == null) _error = MutableLiveData()
            return _error!!
        }


    fun loadExternaLinks(forUserId: Long) {
        // This safe call posts nothing if loading has not been read yet, and the same holds for
        // the other backing fields below.
        _loading?.postValue(true)
        launch {
            // On Ok, the error is cleared before the links are posted, and a null value becomes an
            // empty list, so observers never receive null links.
            when (val res = externalLinksTask.getCctvLinks(forUserId)) {
                is NullableResult.Ok -> {
                    _error?.postValue(null)
                    _externalLinks?.postValue(res.value ?: ArrayList())
                }
                is NullableResult.Error -> {
                    // Error and Exception show the same message and are both logged and recorded
                    // to Crashlytics; they differ only in log text and order.
                    _error?.postValue("Some error occurred. Please try again later.")
                    Log.e("Rennonor : ", "Error occurred", res.exception)
                    FirebaseCrashlytics.getInstance().recordException(res.exception)
                }

                is NullableResult.Exception -> {
                    FirebaseCrashlytics.getInstance().recordException(res.exception)
                    Log.e("Rennonor : ", "Exception occurred", res.exception)
                    _error?.postValue("Some error occurred. Please try again later.")
                }
            }
            // This runs after whichever branch matched, so the flag resets for all three outcomes.
            _loading?.postValue(false)
        }
    }

    override fun onCleared() {
        // Only the running loads are cancelled; sJob itself stays active.
        sJob.cancelChildren()
        super.onCleared()
    }
}
