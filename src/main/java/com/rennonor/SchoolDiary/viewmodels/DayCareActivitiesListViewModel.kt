/*
 * Loads the logged-in user's daycare activities through the daycare task and exposes only a
 * progress flag, which posts nothing until showProgress has been read once.
 */
package com.rennonor.SchoolDiary.viewmodels

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.tasks.DaycareTask

class DayCareActivitiesListViewModel(application: Application) : AndroidViewModel(application) {

    val daycareTask: DaycareTask =
        (getApplication<Application>() as AppRennonor).dataTasksComponent.daycareTask
    /**
     * Read once when the view model is created, so a later login change is not seen unless this is
     * reassigned.
     */
    var loggedInUserId: Long = AppRennonor.getLoggedInUserId()
    private var _showProgress: MutableLiveData<Boolean>? = null
    val showProgress: LiveData<Boolean>
        get() {
            if (_showProgress == null) {
                _showProgress = MutableLiveData()
            }
            return _showProgress!!
        }

    fun loadActivities() {
        // Progress is shown before the call and cleared in the call's completion callback.
        _showProgress?.postValue(true)

        daycareTask.getActivities(loggedInUserId) {
            _showProgress?.postValue(false)
        }
    }

}
