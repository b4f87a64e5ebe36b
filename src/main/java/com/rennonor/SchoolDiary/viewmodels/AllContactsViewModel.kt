/*
 * Holds a contact list for a screen and filters it by name as the user searches.
 * loadContactsFromDb fetches the contacts for a user in a coroutine and keeps them as
 * originalData. searchChildren filters that list and publishes the result through filteredData.
 * The LiveData fields are created only on first read, so filteredData must be read before loading
 * or searching, or the posted results are dropped.
 */
package com.rennonor.SchoolDiary.viewmodels

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.pojo.Child
import com.rennonor.SchoolDiary.pojo.MyContact
import com.rennonor.SchoolDiary.tasks.IIncidentReportingTask

import kotlinx.coroutines.launch

class AllContactsViewModel(application: Application) :
    AndroidViewModelSupervisor(application) {
    val task: IIncidentReportingTask =
        getApplication<AppRennonor>().dataTasksComponent.incidenceReportingTask
    private var _loading: MutableLiveData<Boolean>? = null
    private var _error: MutableLiveData<String>? = null
    private var _filteredData: MutableLiveData<ArrayList<Any>>? = null
    /**
     * Unfiltered source for every search. It stays empty until the load finishes.
     */
    private var originalData: ArrayList<Any> = arrayListOf()

    fun getLoading(): LiveData<Boolean> {
        if (_loading == null) {
            _loading = MutableLiveData()
            _loading!!.value = false
        }
        return _loading!!
    }

    fun getError(): LiveData<String> {
        if (_error == null) _error = MutableLiveData()
        return _error!!
    }

    val filteredData: LiveData<ArrayList<Any>>
        get() {
            if (_filteredData == null) _filteredData = MutableLiveData()
            return _filteredData!!
        }

    fun loadContactsFromDb(forUserId: Long) {
        launch {
            originalData = task.loadContactsFromDb(forUserId)
            _filteredData?.postValue(originalData)
        }
    }

    fun searchChildren(query: String?) {
        if (query.isNullOrBlank()) {
            _filteredData?.postValue(originalData)
        } else {
            // The list holds mixed types. Children match on full name, and contacts match on first
            // and last name joined by a space, ignoring case; for example, "a sm" matches Anna
            // Smith. Items of any other type are dropped.
            val filtered = originalData.filter {
                when (it) {
                    is Child -> it.fullName.contains(query, ignoreCase = true)
                    is MyContact -> "${it.firstName} ${it.lastName}".contains(
                        query,
                        ignoreCase = true
                    )

                    else -> false
                }
            }
            _filteredData?.postValue(ArrayList(filtered))
        }
    }
}
