/*
 * Loads the period-wise attendance summary for a grade on a date and exposes it to the UI. The
 * view model is its own coroutine scope on the main dispatcher, and the SupervisorJob keeps one
 * failed launch from cancelling the others. loadPeriodSummary sets loading around the suspend
 * call, posts the response to periodStatusList and reports the outcome through onSuccess or
 * onError.
 */
package com.rennonor.SchoolDiary.viewmodels

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.pojo.AttendanceChildResponse
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.util.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import kotlin.coroutines.CoroutineContext

class AttendanceReviewViewModel(application: Application) : AndroidViewModel(application),
    CoroutineScope {

    val sJob: Job = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + sJob

    private val attendanceTask =
        (application as AppRennonor).dataTasksComponent.attendanceServiceTask

    private var _periodStatusList: MutableLiveData<AttendanceChildResponse>? = null
    val periodStatusList: LiveData<AttendanceChildResponse>
        get() {
            if (_periodStatusList == null) {
                _periodStatusList = MutableLiveData()
            }
            return _periodStatusList!!
        }
    private var _loading: MutableLiveData<Boolean>? = null
    val loading: LiveData<Boolean>
        get() {
            if (_loading == null) {
                _loading = MutableLiveData()
                // Starts at false, so an observer that attaches before any load sees not-loading
                // rather than no value.
                _loading?.value = false
            }
            return _loading!!
        }
    var onSuccess = MutableLiveData<Boolean>()
    var onError = MutableLiveData<Boolean>()

    fun loadPeriodSummary(forUserId: Long, gradeId: Long,date: String) {
        launch {
            // As with periodStatusList, these posts go through ?. and are skipped if the getter
            // was never read.
            _loading?.postValue(true)
            val result = attendanceTask.getPeriodSummary(forUserId,gradeId,date)
            // Result.Error and Result.Exception are handled the same way; any other Result subtype
            // sets neither flag but still clears loading below.
            if (result is Result.Ok) {
                val dataObject = result.value as AttendanceChildResponse?
                _periodStatusList?.postValue(dataObject)
                Logger.logger("Response = ${(result.value as AttendanceChildResponse?)}")
                onSuccess.postValue(true)
            }
            else if (result is Result.Error) {
                onError.postValue(true)
                Logger.logger("Response = $result")
            }
            else if (result is Result.Exception) {
                onError.postValue(true)
                Logger.logger("Response = $result")
            }

            _loading?.postValue(false)
        }
    }
}
