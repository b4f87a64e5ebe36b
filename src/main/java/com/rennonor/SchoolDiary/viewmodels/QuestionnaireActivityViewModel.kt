/*
 * Backs a questionnaire screen: it fetches one questionnaire and the current world time, then
 * turns answered option items into an entry request and posts it. Each remote call runs in a
 * coroutine on the main dispatcher under one supervisor job, and results reach the screen only
 * through LiveData fields. Those fields are created lazily by their getters, so a screen must read
 * a getter before calling the matching load or post method, or that result is dropped. postEntry
 * also needs a questionnaire already loaded, since it takes the questionnaire id from that
 * LiveData.
 */
package com.rennonor.SchoolDiary.viewmodels

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.toJson
import com.rennonor.SchoolDiary.pojo.IQuestionListItem
import com.rennonor.SchoolDiary.pojo.QuestionOptionListItem
import com.rennonor.SchoolDiary.services.NullableResult
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.services.models.QuestionOptionEntryAttachmentRequest
import com.rennonor.SchoolDiary.services.models.QuestionOptionEntryRequest
import com.rennonor.SchoolDiary.services.models.QuestionnaireEntryRequest
import com.rennonor.SchoolDiary.services.models.QuestionnaireResponse
import com.rennonor.SchoolDiary.services.models.WorldDateTimeResponse
import com.rennonor.SchoolDiary.tasks.IQuestionnairesTask
import com.rennonor.SchoolDiary.util.Logger

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.json.JSONObject

class QuestionnaireActivityViewModel(application: Application) : AndroidViewModel(application), CoroutineScope {

    /**
     * A supervisor job, so a failed call in one launched coroutine does not cancel the others
     * started from this model.
     */
    val sJob: Job = SupervisorJob()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + sJob

    private var questionnairesTask: IQuestionnairesTask = getApplication<AppRennonor>().dataTasksComponent.questionnairesTask

    /**
     * The backing field stays null until loading is first read. Every postValue below goes through
     * ?., so updates sent before that read are silently skipped. The same holds for every LiveData
     * field below.
     */
    private var _loading: MutableLiveData<Boolean>? = null
    val loading: LiveData<Boolean> get() {
        if(_loading == null) {
            _loading = MutableLiveData<Boolean>()
            // Only loading gets a starting value; the other fields start with no value at all.
            _loading!!.value = false
        }
        return _loading!!
    }

    private var _error: MutableLiveData<Boolean>? = null
    val error: LiveData<Boolean> get() {
        if(_error == null) {
            _error = MutableLiveData<Boolean>()
        }
        return _error!!
    }

    private var _timeError: MutableLiveData<Boolean>? = null
    val timeError: LiveData<Boolean> get() {
        if(_timeError == null) {
            _timeError = MutableLiveData<Boolean>()
        }
        return _timeError!!
    }

    private var _serverError: MutableLiveData<String>? = null
    val serverError: LiveData<String> get() {
        if(_serverError == null) {
            _serverError = MutableLiveData<String>()
        }
        return _serverError!!
    }

    private var _posted: MutableLiveData<Boolean>? = null
    val posted: LiveData<Boolean> get() {
        if(_posted == null) {
            _posted = MutableLiveData<Boolean>()
        }
        return _posted!!
    }

    private var _questionnaire: MutableLiveData<QuestionnaireResponse>? = null
    val questionnaire: LiveData<QuestionnaireResponse> get() {
        if(_questionnaire == null) {
            _questionnaire = MutableLiveData<QuestionnaireResponse>()
        }
        return _questionnaire!!
    }

    private var _dateTime: MutableLiveData<WorldDateTimeResponse>? = null
    val dateTime: LiveData<WorldDateTimeResponse> get() {
        if(_dateTime == null) {
            _dateTime = MutableLiveData<WorldDateTimeResponse>()
        }
        return _dateTime!!
    }


    fun loadQuestionnaire(forUserId: Long, questionnairesId: Long, childId: Long) {
        launch {
            // Loading is raised and lowered around the fetch only, not around the handling of its
            // result.
            _loading?.postValue(true)
            val res =  questionnairesTask.getQuestionnaire(forUserId, questionnairesId, childId)
            _loading?.postValue(false)

            // Any non-Ok result only sets error to true; nothing in this model resets it to false.
            when(res) {
                is Result.Ok -> _questionnaire?.postValue(res.value)
                else -> {
                    _error?.postValue(true)
                    Logger.logger("else")
                }
            }
        }
    }

    /**
     * Fetches the current time without touching loading; on failure it sets timeError instead of
     * error.
     */
    fun loadTime() {
        launch {
            val res =  questionnairesTask.getWorldTime()
            when(res) {
                is Result.Ok -> _dateTime?.postValue(res.value)
                else -> {
                    _timeError?.postValue(true)
                }
            }
        }
    }

    fun postEntry(forUserId: Long, dataSource: ArrayList<IQuestionListItem>, childId: Long, isAutoSubmit: Boolean) {
        with(dataSource.filterIsInstance<QuestionOptionListItem>()) {
            // Options with neither a value nor media are left out. For example, three option items
            // of which one is blank produce two entries.
            val options = this.filter { it.value != null || it.optionMedia != null }.map { s ->
                QuestionOptionEntryRequest(s.optionId, s.value,
                        s.optionMedia?.let {
                            // Media that already has an attachmentId is referenced by that id
                            // alone; otherwise the media object itself is sent with no id.
                            if(it.attachmentId != null) {
                                QuestionOptionEntryAttachmentRequest(attachmentId = it.attachmentId, media = null)
                            }
                            else {
                                QuestionOptionEntryAttachmentRequest(attachmentId = null, media = it)
                            }
                        }
                )
            }
            // The !! throws if questionnaire has no value yet. loadQuestionnaire must have
            // succeeded, and its LiveData must have been read, before this call.
            val request = QuestionnaireEntryRequest(
                    questionnaireId = questionnaire.value!!.id,
                    childId = childId,
                    values = ArrayList(options),
                    isAutoSubmit = isAutoSubmit
            )

            Logger.logger("QuestionOptionEntryAttachmentRequest = ${toJson(request)}")
            Logger.logger("IQuestionListItem = ${toJson(dataSource)}")

            // The request is built synchronously on the caller's thread; only the network call and
            // its result handling run in the coroutine.
            launch {
                _loading?.postValue(true)
                val res = questionnairesTask.postQuestionnaireEntryRequest(forUserId, request)
                _loading?.postValue(false)
                when(res) {
                    is NullableResult.Ok -> _posted?.postValue(true)
                    is NullableResult.Error -> {
                        // Server message from the error body's "message" field, if any
                        val errString = try {
                            // Reads the error body and takes its message field. A missing body,
                            // invalid JSON or a missing key all end in null, through the catch
                            // below.
                            res.exception.response()?.errorBody()?.string()?.let { JSONObject(it).getString("message") }
                        } catch (e: Exception) {
                            null
                        }
                        // A non-empty server message goes to serverError and leaves posted
                        // untouched; otherwise posted becomes false.
                        if(errString.isNullOrEmpty().not()) {
                            _serverError?.postValue(errString)
                        }
                        else {
                            _posted?.postValue(false)
                        }
                    }
                    else -> _posted?.postValue(false)
                }
            }
        }
    }
}
