/*
 * Holds the incident-reporting screen state as lazily created LiveData and fills it from the
 * incident reporting task inside coroutines launched on the main dispatcher. Each getter creates
 * its LiveData on first call, and the launch methods update those holders through safe calls, so a
 * holder whose getter was never called gets no updates. A caller should therefore get the LiveData
 * it observes before calling postEntry or getIncidentTypes(forUserId). Results arrive through
 * postValue: a post outcome as true or false, incident types as a list, and a failed type lookup
 * as the Result's string form.
 */
package com.rennonor.SchoolDiary.viewmodels

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.services.models.IncidentReportResponse
import com.rennonor.SchoolDiary.services.models.IncidentTypeResponse
import com.rennonor.SchoolDiary.tasks.IIncidentReportingTask
import com.rennonor.SchoolDiary.util.Logger

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class IncidentReportViewModel(application: Application) : AndroidViewModel(application), CoroutineScope {
    private var _posted: MutableLiveData<Boolean>? = null
    private var _loading: MutableLiveData<Boolean>? = null
    private var _reports: MutableLiveData<ArrayList<IncidentReportResponse>>? = null
    private var _incidentTypes: MutableLiveData<ArrayList<IncidentTypeResponse>>? = null
    private var _error: MutableLiveData<String>? = null
    private var incidentReportTask: IIncidentReportingTask = getApplication<AppRennonor>().dataTasksComponent.incidenceReportingTask
    /**
     * Supervisor job that is the parent of every coroutine launched here, so a failure in one
     * launch does not cancel the others.
     */
    val sJob: Job = SupervisorJob()

    /**
     * Makes launch start on the main thread, with sJob as each coroutine's parent.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + sJob

    fun getPosted(): LiveData<Boolean> {
        if (_posted == null) _posted = MutableLiveData()
        return _posted!!
    }

    fun getLoading(): MutableLiveData<Boolean> {
        if (_loading == null) _loading = MutableLiveData()
        return _loading!!
    }

    /**
     * Starts with an empty list, so a first observer gets a value at once instead of nothing.
     */
    fun getReports(): LiveData<ArrayList<IncidentReportResponse>> {
        if (_reports == null) {
            _reports = MutableLiveData()
            //initialize
            _reports!!.value = ArrayList()
        }
        return _reports!!
    }

    fun getIncidentTypes(): LiveData<ArrayList<IncidentTypeResponse>> {
        if (_incidentTypes == null) {
            _incidentTypes = MutableLiveData()
            //initialize the value
            _incidentTypes!!.value = ArrayList()
        }
        return _incidentTypes!!
    }

    fun getError(): LiveData<String> {
        if(_error == null) {
            _error = MutableLiveData()
        }
        return _error!!
    }

    /**
     * Sets loading to true, then posts true or false to the posted LiveData depending on whether
     * the task accepted the incident for the given user, then sets loading back to false.
     */
    fun postEntry(incident: IncidentReportResponse, forUserId: Long) {
        launch {
            _loading?.postValue(true)
            val isPostSuccess = incidentReportTask.postIncidence(forUserId, incident)
            if (isPostSuccess) {
                _posted?.postValue(true)
            } else {
                _posted?.postValue(false)
            }
            _loading?.postValue(false)
        }
    }

    fun getIncidentTypes(forUserId: Long) {
        _loading?.postValue(true)
        launch {
            val results = incidentReportTask.getIncidentTypes(forUserId)
            // Only Result.Ok replaces the list; any other Result is posted to the error LiveData
            // as its toString text, and the list keeps its last value.
            if (results is Result.Ok) {
                _incidentTypes?.postValue(results.value)
            } else {
                _error?.postValue(results.toString())
                Logger.logger("else")
            }
        }
        _loading?.postValue(false)
    }
}
