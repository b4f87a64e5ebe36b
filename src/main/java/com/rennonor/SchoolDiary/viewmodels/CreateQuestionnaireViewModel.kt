/*
 * Drives questionnaire creation. postQuestions sends a QuestionnairePayload for a user through the
 * questionnaires task taken from the application's component. saveQuestionInPref stores a question
 * list in that user's preferences. Both run as coroutines in the view model's own scope on the
 * main dispatcher. Progress, success and failure are reported through lazily created LiveData
 * fields, so a value reaches the UI only after the UI has read the matching property.
 */
package com.rennonor.SchoolDiary.viewmodels

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.toJson
import com.rennonor.SchoolDiary.pojo.Question
import com.rennonor.SchoolDiary.pojo.QuestionnairePayload
import com.rennonor.SchoolDiary.services.NullableResult
import com.rennonor.SchoolDiary.tasks.IQuestionnairesTask
import com.rennonor.SchoolDiary.util.Logger
import com.rennonor.SchoolDiary.UserPreferenceManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import kotlin.coroutines.CoroutineContext

class CreateQuestionnaireViewModel(application: Application) : AndroidViewModel(application), CoroutineScope {

    /**
     * Supervisor job behind the scope, so one failing launched coroutine does not cancel the
     * others started here.
     */
    val sJob: Job = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + sJob
    private var task: IQuestionnairesTask
    /**
     * Each backing field stays null until its public getter runs. The ?.postValue calls below are
     * skipped while it is null, so the screen must read the property before starting work.
     */
    private var _questions: MutableLiveData<ArrayList<Question>>? = null
    val questions: MutableLiveData<ArrayList<Question>>
        get() {
            if (_questions == null) {
                _questions = MutableLiveData()
            }
            return _questions!!
        }
    private var _loading: MutableLiveData<Boolean>? = null
    val loading: MutableLiveData<Boolean>
        get() {
            if (_loading == null) {
                _loading = MutableLiveData()
            }
            return _loading!!
        }
    private var _error: MutableLiveData<String>? = null
    val error: MutableLiveData<String>
        get() {
            if (_error == null) {
                _error = MutableLiveData()
            }
            return _error!!
        }
    private var _posted: MutableLiveData<Boolean>? = null
    val posted: LiveData<Boolean>
        get() {
            if (_posted == null) {
                _posted = MutableLiveData()
            }
            return _posted!!
        }
    private var _deleted: MutableLiveData<Boolean>? = null
    val deleted: LiveData<Boolean>
        get() {
            if (_deleted == null) _deleted = MutableLiveData()
            return _deleted!!
        }

    init {
        // Throws ClassCastException if the Application is not AppRennonor.
        task = (application as AppRennonor).dataTasksComponent.questionnairesTask
    }

    fun postQuestions(questionnairePayload: QuestionnairePayload, forUserId :Long) {
        Logger.logger("QuestionOptionEntryAttachmentRequest = " + questionnairePayload.toJson())
        launch {
            // Loading is set true before the request and false after it returns, whatever the
            // result.
            _loading?.postValue(true)
            val result =  task.postQuestionnairePayload(forUserId, questionnairePayload)
            _loading?.postValue(false)
            // Only NullableResult.Ok counts as success. Every other result posts the fixed text
            // "error" rather than any detail from the result.
            when(result){
                is NullableResult.Ok ->  _posted?.postValue(true)
                    else -> _error?.postValue("error")
            }
        }
    }

    fun saveQuestionInPref(forUserId: Long, questions: ArrayList<Question>)
    {
        // The preference write runs in a coroutine on the main dispatcher and replaces the user's
        // stored question list with the given one.
        launch {
            UserPreferenceManager.forUser(forUserId)
                    .questionList = questions

        }
    }

}
