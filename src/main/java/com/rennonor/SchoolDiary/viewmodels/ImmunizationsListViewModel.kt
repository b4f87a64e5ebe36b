/*
 * Loads a child's immunization records for a user through an injected task and exposes them as
 * LiveData. Callers should obtain the list with getImmunizationList before calling
 * loadImmunizations, because results are posted only to a list that already exists. Each outcome
 * also sets one of three Boolean flags to true.
 */
package com.rennonor.SchoolDiary.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.services.models.ImmunizationResponse
import com.rennonor.SchoolDiary.tasks.IImmunizationTask
import com.rennonor.SchoolDiary.util.Logger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class ImmunizationsListViewModel(application: Application) : AndroidViewModel(application),
    CoroutineScope {
    /**
     * This getter runs on every access, so sJob being declared below it causes no problem.
     * Coroutines launched here run on the main thread.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + sJob

    /**
     * A SupervisorJob keeps one failed load from cancelling the scope or any other load.
     */
    val sJob: Job = SupervisorJob()
    private val immunizationTask: IImmunizationTask
    private var _immunizationList: MutableLiveData<ArrayList<ImmunizationResponse>>? = null
    var onSuccess = MutableLiveData<Boolean>()
    var onError = MutableLiveData<Boolean>()
    var onException = MutableLiveData<Boolean>()


    init {
        // Throws ClassCastException unless the application is an AppRennonor.
        val appRennonor = getApplication<Application>() as AppRennonor
        val dataTasksComponent = appRennonor.dataTasksComponent
        immunizationTask = dataTasksComponent.immunizationTask
    }

    /**
     * Creates the backing LiveData on the first call and returns that same instance afterwards.
     */
    fun getImmunizationList(): LiveData<ArrayList<ImmunizationResponse>> {
        if (_immunizationList == null) {
            _immunizationList = MutableLiveData()
        }
        return _immunizationList!!
    }

    fun loadImmunizations(forUserId: Long, childId: Long) {
        launch {
            // The task call suspends here, and the when handles the three Result cases, logging
            // each one.
            when (val result = immunizationTask.getImmunizationResponse(forUserId, childId)) {
                is Result.Ok -> {
                    // The safe call means the value is dropped if getImmunizationList has not run
                    // yet.
                    _immunizationList?.postValue(result.value)
                    Logger.logger("Response = " + result.value)
                    onSuccess.postValue(true)
                }
                is Result.Error -> {
                    onError.postValue(true)
                    Logger.logger("Response = " + result)

                }
                is Result.Exception -> {
                    onException.postValue(true)
                    Logger.logger("Response = " + result)
                }
            }

        }
    }

    override fun onCleared() {
        // Cancels only the running loads and leaves sJob itself active.
        sJob.cancelChildren()
        super.onCleared()
    }


}
