/*
 * Loads questionnaires for a user, or for one child of that user, on the main dispatcher, and
 * exposes them with a loading flag as LiveData. Both holders are created only when their getters
 * are first called, and the load methods post through safe calls. So a caller must call getLoading
 * and getQuestionnaires before loading, or the results are dropped. Each load sets loading to
 * true, awaits the task, replaces the list only on Result.Ok, and sets loading back to false
 * whatever the outcome.
 */
package com.rennonor.SchoolDiary.viewmodels

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.services.models.QuestionnaireResponse
import com.rennonor.SchoolDiary.tasks.IQuestionnairesTask
import com.rennonor.SchoolDiary.util.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import kotlin.coroutines.CoroutineContext

class QuestionnairesActivityViewModel(application: Application) : AndroidViewModel(application), CoroutineScope {
    /**
     * A supervisor job, so one failed load does not cancel other loads launched from this scope.
     */
    val sJob: Job = SupervisorJob()
    private var _loading: MutableLiveData<Boolean>? = null
    private var _questionnaires: MutableLiveData<ArrayList<QuestionnaireResponse>>? = null
    private var questionnairesTask: IQuestionnairesTask = (application as AppRennonor).dataTasksComponent.questionnairesTask

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + sJob

    fun getLoading(): LiveData<Boolean> {
        if (_loading == null) {
            _loading = MutableLiveData()
            // Starts as false, so observers see "not loading" before any load runs.
            _loading!!.value = false
        }

        return _loading!!
    }

    fun getQuestionnaires(): LiveData<ArrayList<QuestionnaireResponse>> {
        if (_questionnaires == null) {
            _questionnaires = MutableLiveData()
            // Starts as an empty list rather than null, so observers can draw an empty screen at
            // once.
            _questionnaires!!.value = ArrayList<QuestionnaireResponse>()
        }

        return _questionnaires!!
    }


    fun loadQuestionnaires(forUserId: Long, type: String) {
        launch {
            _loading?.postValue(true)
            val response = questionnairesTask.getQuestionnaires(forUserId, type)

            if (response is Result.Ok) {
                _questionnaires?.postValue(response.value)
            } else {
                // On failure only a log line is written, and the list posted earlier stays as it
                // is.
                Logger.logger("else")
            }
            _loading?.postValue(false)
        }
    }

    fun loadQuestionnairesForChild(forUserId: Long, type: String, childId: Long, submittedOnly: Boolean) {
        launch {
            _loading?.postValue(true)
            val response = questionnairesTask.getQuestionnairesForChild(forUserId, type, childId, submittedOnly)

            if (response is Result.Ok) {
                // The child response wraps its list, so only its questionnaires field is posted.
                _questionnaires?.postValue(response.value.questionnaires)
            } else {
                Logger.logger("else")
            }
            _loading?.postValue(false)
        }
    }

}
