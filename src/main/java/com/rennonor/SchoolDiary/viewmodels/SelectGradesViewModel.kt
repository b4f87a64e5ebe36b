/*
 * Keeps the full list of grades read from the logged-in user's SQLite database and exposes a
 * name-filtered copy of it as LiveData. The constructor opens the database, loadGrades fills
 * originalData in a coroutine and posts it, and searchGrades later posts subsets of that same
 * list. Posts only reach observers once filteredData has been read, because that getter creates
 * the backing LiveData.
 */
package com.rennonor.SchoolDiary.viewmodels

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.db.SqliteHelper
import com.rennonor.SchoolDiary.pojo.Grade
import com.rennonor.SchoolDiary.tasks.IQuestionnairesTask
import com.rennonor.SchoolDiary.toJson
import com.rennonor.SchoolDiary.util.Logger

import kotlinx.coroutines.launch

class SelectGradesViewModel(application: Application) :
    AndroidViewModelSupervisor(application) {

    val task: IQuestionnairesTask =
        (getApplication<Application>() as AppRennonor).dataTasksComponent.questionnairesTask
    var db: SqliteHelper.DatabaseHandler? = null
    private var _filteredData: MutableLiveData<ArrayList<Grade>>? = null
    private var originalData: ArrayList<Grade> = arrayListOf()
    private var _loading: MutableLiveData<Boolean>? = null

    val filteredData: LiveData<ArrayList<Grade>>
        get() {
            if (_filteredData == null) {
                _filteredData = MutableLiveData()
            }
            return _filteredData!!
        }

    val loading: LiveData<Boolean>
        get() {
            if (_loading == null) {
                _loading = MutableLiveData()
                _loading!!.value = false
            }
            return _loading!!
        }

    init {
        try {
            // If opening the database throws, db stays null and a later loadGrades call fails at
            // db!!.
            db = AppRennonor.getSqliteHelper(AppRennonor.getLoggedInUserId()).mOpenHelper
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }

    fun searchGrades(query: String?) {
        if (query.isNullOrBlank()) {
            _filteredData?.postValue(originalData)
        } else {
            // Case-insensitive substring match, so a query of "ma" keeps a grade named "Math"; a
            // blank or null query posts the whole list instead.
            val filtered = originalData.filter {
                it.name.contains(query, ignoreCase = true)
            }
            _filteredData?.postValue(ArrayList(filtered))
        }
    }

    fun loadGrades(forUserId: Long) {
        launch {
            originalData = db!!.allGrades
            Logger.logger("Grade Selection ${originalData.toJson()}")

            _filteredData?.postValue(originalData)
        }
    }
}
