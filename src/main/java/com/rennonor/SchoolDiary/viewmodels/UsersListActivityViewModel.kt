/*
 * Backs a user list screen: loadUsers first posts two placeholder entries, then asks the
 * user-variants task for the real list. From its callback it does one of three things: replaces
 * the list, marks the session unauthorized, or empties the list and signals failure. Each LiveData
 * is created only on the first read of its public getter. A screen must therefore read users,
 * unAuthorized and failed before calling loadUsers, or the safe-call posts do nothing.
 */
package com.rennonor.SchoolDiary.viewmodels

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.PreferenceManagerKt
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.services.models.UserVariantBasicResponse
import com.rennonor.SchoolDiary.tasks.UserVariantsTask

import java.lang.ref.WeakReference

class UsersListActivityViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Taken from the application's dataTasksComponent, so the Application must be an AppRennonor
     * or this cast throws when the ViewModel is constructed.
     */
    val userVariantsTask: UserVariantsTask =
        (getApplication<Application>() as AppRennonor).dataTasksComponent.userVariantsTask

    private var _users: MutableLiveData<List<UserVariantBasicResponse>>? = null
    val users: LiveData<List<UserVariantBasicResponse>>
        get() {
            if (_users == null) {
                _users = MutableLiveData()
            }
            return _users ?: throw NullPointerException()
        }

    private var _unAuthorized: MutableLiveData<Any>? = null
    val unAuthorized: LiveData<Any>
        get() {
            if (_unAuthorized == null) {
                _unAuthorized = MutableLiveData()
            }
            return _unAuthorized ?: throw NullPointerException()
        }

    private var _failed: MutableLiveData<Any>? = null
    val failed: LiveData<Any>
        get() {
            if (_failed == null) {
                _failed = MutableLiveData()
            }
            return _failed ?: throw NullPointerException()
        }

    /**
     * Placeholders and results both go through postValue, so if the callback answers before the
     * main thread runs, observers may see only the last value posted.
     */
    fun loadUsers() {
        // Placeholder entries shown while the real list loads
        _users?.postValue(listOf(

            UserVariantBasicResponse(-1, "", "", "",
                null, ""),

            UserVariantBasicResponse(-1, "", "", "",
                null, ""),

        ))

        // The application context is passed inside a WeakReference. The callback's Result is
        // sorted as Ok, as an Error whose HTTP response code is 401, or as anything else.
        userVariantsTask.fetchVariants(WeakReference((getApplication<Application>() as AppRennonor)
            .applicationContext)) { it ->
            if (it is Result.Ok) {
                _users?.postValue(it.value)
            } else if (it is Result.Error && it.response.code() == 401) {
                // The flag is saved to preferences before observers are told.
                PreferenceManagerKt.setUnAuthorized(true, getApplication<Application>())
                _unAuthorized?.postValue(Unit)
            } else {
                // Any other failure clears the placeholder entries and is reported.
                _users?.postValue(listOf())
                _failed?.postValue(Unit)
            }
        }
    }

}
