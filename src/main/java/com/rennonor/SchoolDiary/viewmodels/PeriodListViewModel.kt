/*
 * Loads the attendance periods for a user, grade and date through the attendance service task and
 * exposes them as LiveData, together with a loading flag and separate success and error signals.
 * Coroutines run on the main dispatcher under a shared supervisor job. The period list and loading
 * holders are created on first get, and loadPeriodList updates them only if their getters have
 * already been called. The onSuccess and onError holders, by contrast, exist from construction.
 */
package com.rennonor.SchoolDiary.viewmodels

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.services.models.PeriodResponse
import com.rennonor.SchoolDiary.tasks.IAttendanceServiceTask
import com.rennonor.SchoolDiary.util.Logger

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class PeriodListViewModel(application: Application) : AndroidViewModel(application), CoroutineScope {
    private var _periodList: MutableLiveData<ArrayList<PeriodResponse>>? = null
    private var _loading: MutableLiveData<Boolean>? = null
    val sJob: Job = SupervisorJob()
    private val attendanceTask: IAttendanceServiceTask = getApplication<AppRennonor>().dataTasksComponent.attendanceServiceTask
    var onSuccess: MutableLiveData<Boolean> = MutableLiveData()
    var onError: MutableLiveData<Boolean> = MutableLiveData()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + sJob

    fun getPeriodList(): LiveData<ArrayList<PeriodResponse>> {
        if (_periodList == null) {
            _periodList = MutableLiveData()
        }
        return _periodList!!

    }

    /**
     * Starts at false, so an observer sees not-loading before any load has run; the period list,
     * by contrast, has no value until the first successful load.
     */
    fun getLoading(): LiveData<Boolean> {
        if (_loading == null){
            _loading = MutableLiveData()
            _loading!!.value = false
        }
        return _loading!!
    }

    /**
     * Sets loading to true and waits for the period list. For Result.Ok it posts the list and
     * onSuccess true; for Result.Error or Result.Exception it posts onError true. Either way it
     * then sets loading back to false.
     */
    fun loadPeriodList(forUserId: Long, gradeId: Long, date: String){
        launch {
            _loading?.postValue(true)
            val responses = attendanceTask.getPeriodList(forUserId, gradeId, date)
            if (responses is Result.Ok) {
                _periodList?.postValue(responses.value)
                Logger.logger("Response = " + responses.value)
                onSuccess.postValue(true)
            } else if (responses is Result.Error) {
                onError.postValue(true)
                Logger.logger("Response = $responses")
            } else if (responses is Result.Exception) {
                onError.postValue(true)
                Logger.logger("Response = $responses")
            }
            _loading?.postValue(false)
        }
    }

}
