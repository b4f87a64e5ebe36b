/*
 * Fetches a store link for a user and product and reports it through three LiveData streams: the
 * loading state, an error text and the result. The ViewModel is its own CoroutineScope on the main
 * dispatcher, backed by sJob, so getStoreLinkData runs in that scope. Each backing MutableLiveData
 * is created by its getter. Posts made before that getter has been read are dropped by the ?.
 * calls.
 */
package com.rennonor.SchoolDiary.viewmodels

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.pojo.StoreLink
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.tasks.IEcommerceStoreTask
import com.rennonor.SchoolDiary.util.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import kotlin.coroutines.CoroutineContext

class StoreLinkViewModule(application: Application) : AndroidViewModel(application),
    CoroutineScope {
    /**
     * A SupervisorJob keeps one failed child coroutine from cancelling the others started in this
     * scope.
     */
    val sJob: Job = SupervisorJob()

    private val storeTask: IEcommerceStoreTask =
        (getApplication<Application>() as AppRennonor).dataTasksComponent.ecommerceStoreTask

    private var _loading: MutableLiveData<Boolean>? = null
    private var _error: MutableLiveData<String>? = null
    private var _data: MutableLiveData<StoreLink>? = null

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + sJob

    val loading: LiveData<Boolean>
        get() {
            if (_loading == null) {
                _loading = MutableLiveData()
                _loading!!.value = false
            }
            return _loading!!
        }

    val error: LiveData<String>
        get() {
            if (_error == null) {
                _error = MutableLiveData()
            }
            return _error!!
        }

    val data: LiveData<StoreLink>
        get() {
            if (_data == null) {
                _data = MutableLiveData()
            }
            return _data!!
        }

    fun getStoreLinkData(forUserId: Long, productId: Long) {
        launch {
            // loading goes true before the request and false as soon as the request returns,
            // before any data or error is posted.
            _loading?.postValue(true)
            val result = storeTask.getStoreLinkProduct(forUserId, productId)
            _loading?.postValue(false)

            // Both failure kinds post the same user-facing message and log the exception; only Ok
            // posts data.
            when (result) {
                is Result.Ok -> {
                    _data?.postValue(result.value)
                }
                is Result.Exception -> {
                    _error?.postValue("Something went wrong. Please try again later.")
                    Logger.logger("Exception ${result.exception}")
                }
                is Result.Error -> {
                    _error?.postValue("Something went wrong. Please try again later.")
                    Logger.logger("Exception ${result.exception}")
                }
            }

        }
    }
}
