/*
 * Loads, deletes and filters a user's incident reports through the reporting task taken from the
 * application's tasks component, and publishes results through LiveData that each getter creates
 * on first call. The load, delete and filter methods post through safe calls, so a value is
 * dropped unless the matching getter has run first. Only a full load refreshes allReports, which
 * status filtering reads. Newer-than and older-than loads replace the visible list without
 * touching it.
 */
package com.rennonor.SchoolDiary.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.UserPreferenceManager
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.services.models.IncidentReportResponse
import com.rennonor.SchoolDiary.tasks.IIncidentReportingTask
import com.rennonor.SchoolDiary.util.Logger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class IncidentListViewModel(application: Application)
    : AndroidViewModel(application), CoroutineScope {

    private var incidentReportTask: IIncidentReportingTask
    private var _reports: MutableLiveData<ArrayList<IncidentReportResponse>>? = null
    private var _error: MutableLiveData<String>? = null
    private var _deleted: MutableLiveData<Boolean>? = null
    private var _loading: MutableLiveData<Boolean>? = null
    /**
     * A supervisor job, so one failed launch does not cancel the coroutines started alongside it.
     */
    val sJob: Job
    /**
     * Holds the list from the last full load. It starts empty, so filtering before a full load
     * posts an empty list.
     */
    private var allReports: ArrayList<IncidentReportResponse> = ArrayList<IncidentReportResponse>()

    init {
        val tasksComponent = getApplication<AppRennonor>().dataTasksComponent
        incidentReportTask = tasksComponent.incidenceReportingTask
        sJob = SupervisorJob()
    }

    fun getReports(): LiveData<ArrayList<IncidentReportResponse>> {
        if (_reports == null) {
            _reports = MutableLiveData<ArrayList<IncidentReportResponse>>()
            // Seeded with an empty list so that a first observer receives a non-null value before
            // any load finishes.
            _reports!!.value = ArrayList<IncidentReportResponse>()
        }

        return _reports!!
    }

    fun getDeleted(): LiveData<Boolean> {
        if(_deleted == null) {
            _deleted = MutableLiveData<Boolean>()
        }
        return _deleted as MutableLiveData<Boolean>
    }

    fun getLoading(): MutableLiveData<Boolean> {
        if (_loading == null) {
            _loading = MutableLiveData<Boolean>()
        }

        return _loading as MutableLiveData<Boolean>
    }

    fun getError(): LiveData<String> {
        if(_error == null) {
            _error = MutableLiveData<String>()
        }
        return _error as MutableLiveData<String>
    }

    fun loadIncidenceReports(forUserId: Long, newerThanDate: String?) {
        // A null date means a full load, the only path that also stores the result in allReports
        // for later filtering.
        if (newerThanDate == null) {
            launch {
                _loading?.postValue(true)
                val result = incidentReportTask.getIncidents(forUserId)
                if (result is Result.Ok) {
                    UserPreferenceManager.forUser(forUserId)
                    allReports = result.value
                    _reports?.postValue(result.value)
                } else {
                    // The error text is the string form of the non-Ok Result, not a user-facing
                    // message.
                    _error?.postValue(result.toString())
                    Logger.logger("else")
                }
                // Posted after either outcome, so a spinner bound to loading stops on success and
                // on error alike.
                _loading?.postValue(false)
            }
        } else {
            launch {
                _loading?.postValue(true)
                val result = incidentReportTask.getIncidentsNewerThan(forUserId, newerThanDate)
                if (result is Result.Ok) {
                    _reports?.postValue(result.value)
                } else {
                    _error?.postValue(result.toString())
                    Logger.logger("else")
                }
                _loading?.postValue(false)
            }
        }
    }

    fun loadIncidenceReportsOlderThan(forUserId: Long, olderThanDate: String?) {
        // With a null date nothing is launched, and neither loading nor error changes.
        if (olderThanDate != null) {
            launch {
                _loading?.postValue(true)
                val result = incidentReportTask.getIncidentsOlderThan(forUserId, olderThanDate)
                if (result is Result.Ok) {
                    _reports?.postValue(result.value)
                } else {
                    _error?.postValue(result.toString())
                    Logger.logger("else")
                }
                _loading?.postValue(false)
            }
        }
    }

    fun deleteIncident(forUserId: Long, incidentId: Long) {
        launch {
            _loading?.postValue(true)
            val deleted = incidentReportTask.deleteIncident(forUserId, incidentId)
            // Posts false as well as true, so an observer can tell a failed delete from one that
            // has not yet finished.
            if(deleted) {
                _deleted?.postValue(true)
            } else {
                _deleted?.postValue(false)
            }
            _loading?.postValue(false)
        }
    }

    fun filterIncidentByStatus(status: String) {
        // "all" restores the full list from the last complete load
        if(status.equals("all", true)) {
            _reports?.postValue(allReports)
        } else {
            // The match ignores case, so status "Open" keeps reports whose incidentStatus is
            // "open" or "OPEN". The List from filter is copied into an ArrayList to fit the
            // LiveData type.
            val list = ArrayList(allReports.filter {
                it.incidentStatus.equals(status, true)
            })
            _reports?.postValue(list)
        }

    }

    /**
     * Launched bodies start on the main dispatcher, and every launch becomes a child of sJob.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + sJob
}
