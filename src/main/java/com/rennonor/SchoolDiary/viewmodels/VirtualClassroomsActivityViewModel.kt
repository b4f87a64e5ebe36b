/*
 * Loads the virtual classrooms available to a user and exposes the list, a loading flag and an
 * error message as LiveData. The ViewModel is its own CoroutineScope on the main dispatcher with a
 * SupervisorJob, so loadChannels launches into that scope and onCleared cancels whatever is still
 * running. Each of the three result branches is followed by posting loading false. Failures are
 * both logged and sent to Crashlytics.
 */
package com.rennonor.SchoolDiary.viewmodels

import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.services.NullableResult
import com.rennonor.SchoolDiary.services.models.VirtualClassroomResponse
import com.rennonor.SchoolDiary.tasks.IVirtualClassroomsTask

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class VirtualClassroomsActivityViewModel(application: Application) :
    AndroidViewModel(application), CoroutineScope {

    private var virtualClassroomsTask: IVirtualClassroomsTask =
        (getApplication<Application>() as AppRennonor).dataTasksComponent.virtualClassroomsTask

    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the others or the scope.
     */
    val sJob: Job = SupervisorJob()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + sJob

    private var _channels: MutableLiveData<ArrayList<VirtualClassroomResponse>>? = null
    /**
     * Exposed as MutableLiveData, so screens can also write to it; it is created lazily on the
     * first read.
     */
    val channels: MutableLiveData<ArrayList<VirtualClassroomResponse>>
        get() {
            if (_channels == null) {
                _channels = MutableLiveData()
            }
            return _channels ?: throw NullPointerException()
        }

    private var _loading: MutableLiveData<Boolean>? = null
    val loading: MutableLiveData<Boolean>
        get() {
            if (_loading == null) {
                _loading = MutableLiveData()
            }
            return _loading ?: throw NullPointerException()
        }

    private var _error: MutableLiveData<String>? = null
    val error: MutableLiveData<String>
        get() {
            if (_error == null) {
                _error = MutableLiveData()
            }
            return _error ?: throw NullPointerException()
        }

    fun loadChannels(forUserId: Long) {
        _loading?.postValue(true)
        launch {
            when (val resultNullable = virtualClassroomsTask.getAvailableClassrooms(forUserId)) {
                is NullableResult.Ok -> {
                    // Clearing the error before posting channels lets an observer drop a stale
                    // message; a null value becomes an empty list.
                    _error?.postValue(null)
                    _channels?.postValue(resultNullable.value ?: ArrayList())
                }
                is NullableResult.Error -> {
                    Log.e("Rennonor : ", "Error occurred", resultNullable.exception)
                    FirebaseCrashlytics.getInstance().recordException(resultNullable.exception)
                    // Failures leave channels untouched, so the last loaded list stays as it was.
                    _error?.postValue("Some error occurred. Please try again later.")
                }
                is NullableResult.Exception -> {
                    FirebaseCrashlytics.getInstance().recordException(resultNullable.exception)
                    Log.e("Rennonor : ", "Exception occurred", resultNullable.exception)
                    _error?.postValue("Some error occurred. Please try again later.")
                }
            }
            _loading?.postValue(false)
        }
    }

    override fun onCleared() {
        // cancelChildren stops running loads but leaves sJob itself active, and then the base
        // cleanup runs.
        sJob.cancelChildren()
        super.onCleared()
    }

}
