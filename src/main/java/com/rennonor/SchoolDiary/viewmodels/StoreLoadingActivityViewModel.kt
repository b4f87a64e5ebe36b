/*
 * Loads the store vendors for a user's child and exposes them as LiveData, with a separate Boolean
 * stream that signals a failed request. getVendors launches its work in GlobalScope on the main
 * dispatcher. Both backing MutableLiveData objects are created by their getters, so posts made
 * before the matching getter is read are dropped.
 */
package com.rennonor.SchoolDiary.viewmodels

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.pojo.StoreVendor
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.tasks.IEcommerceStoreTask
import com.rennonor.SchoolDiary.util.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class StoreLoadingActivityViewModel(application: Application) : AndroidViewModel(application) {

    private var _storeVendors: MutableLiveData<ArrayList<StoreVendor>>? = null
    private var _onError: MutableLiveData<Boolean>? = null
    private val storeTask: IEcommerceStoreTask =
        (getApplication<Application>() as AppRennonor).dataTasksComponent.ecommerceStoreTask

    val storeVendors: LiveData<ArrayList<StoreVendor>>
        get() {
            if (_storeVendors == null) {
                _storeVendors = MutableLiveData()
            }
            return _storeVendors!!
        }

    val onError: LiveData<Boolean>
        get() {
            if (_onError == null) {
                _onError = MutableLiveData()
            }
            return _onError!!
        }

    fun getVendors(forUserId: Long, childId: Long) {
        GlobalScope.launch(Dispatchers.Main) {
            val result = storeTask.getVendors(forUserId, childId)
            // Errors and exceptions are handled alike: each posts false to onError, and
            // storeVendors is left unchanged.
            when (result) {
                is Result.Ok -> {
                    // postValue queues the value even on the main thread, so observers receive it
                    // on a later pass of the main loop.
                    _storeVendors?.postValue(result.value)
                    Logger.logger("Response = ${result.value}")
                }
                is Result.Error -> _onError?.postValue(false)
                is Result.Exception -> _onError?.postValue(false)
            }
        }

    }

}
