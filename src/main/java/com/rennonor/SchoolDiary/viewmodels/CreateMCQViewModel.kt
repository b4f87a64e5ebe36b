/*
 * Holds the questions of a multiple-choice set being created and saves them for a user through
 * UserPreferenceManager. The questionnaires task is taken from the app's dataTasksComponent once,
 * at construction. The questions, loading, error and posted LiveData are each created lazily on
 * first read. Saving runs as a coroutine on the main dispatcher under a supervisor job.
 */
package com.rennonor.SchoolDiary.viewmodels

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.UserPreferenceManager
import com.rennonor.SchoolDiary.pojo.Question
import com.rennonor.SchoolDiary.tasks.IQuestionnairesTask

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class CreateMCQViewModel(application: Application) : AndroidViewModel(application), CoroutineScope {
    private var task: IQuestionnairesTask
    val sJob: Job = SupervisorJob()
    private var _questions: MutableLiveData<ArrayList<Question>>? = null
    private var _posted: MutableLiveData<Boolean>? = null
    private var _loading: MutableLiveData<Boolean>? = null
    private var _error: MutableLiveData<String>? = null

    init {
        task = (getApplication<AppRennonor>()).dataTasksComponent.questionnairesTask
    }

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + sJob

    val questions: MutableLiveData<ArrayList<Question>>
        get() {
            if (_questions == null) _questions = MutableLiveData()
            return _questions!!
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

    /**
     * This is backed by a MutableLiveData but exposed as read-only LiveData, so only this view
     * model can post to it.
     */
    val posted: LiveData<Boolean>
        get() {
            if (_posted == null) _posted = MutableLiveData()
            return _posted!!
        }



    /**
     * The call returns at once, and nothing here posts to loading, error or posted to report when
     * the save finishes or fails.
     */
    fun saveQuestionInPref(forUserId: Long, questions: ArrayList<Question>) {
        launch {
            UserPreferenceManager.forUser(forUserId).setQuestionList(questions)
        }
    }
}
