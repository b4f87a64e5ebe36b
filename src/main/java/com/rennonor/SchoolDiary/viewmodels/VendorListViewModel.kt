/*
 * Looks up the store type for a user, child and vendor through the e-commerce store task and
 * exposes it as LiveData, with a separate boolean LiveData for failures. Each call to getStoreType
 * launches one coroutine on the main dispatcher. Ok results go to storeType, while Error and
 * Exception results are logged and reported as false on onError. As with the lazy getters, posts
 * only arrive if the matching getter was read first.
 */
package com.rennonor.SchoolDiary.viewmodels

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.services.models.StoreType
import com.rennonor.SchoolDiary.tasks.IEcommerceStoreTask
import com.rennonor.SchoolDiary.util.Logger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class VendorListViewModel(application: Application) : AndroidViewModel(application) {

    private val storeTask: IEcommerceStoreTask =
        (getApplication<Application>() as AppRennonor).dataTasksComponent.ecommerceStoreTask

    private var _storeType: MutableLiveData<StoreType>? = null
    val storeType: LiveData<StoreType>
        get() {
            if (_storeType == null) {
                _storeType = MutableLiveData()
            }
            return _storeType ?: throw NullPointerException()
        }

    /**
     * Only false is ever posted here, so observers should react to any emission rather than to its
     * value.
     */
    private var _onError: MutableLiveData<Boolean>? = null
    val onError: LiveData<Boolean>
        get() {
            if (_onError == null) {
                _onError = MutableLiveData()
            }
            return _onError ?: throw NullPointerException()
        }

    fun getStoreType(
        forUserId: Long,
        childId: Long,
        vendorId: Long
    ) {
        // GlobalScope ties this coroutine to no ViewModel lifecycle, so a request keeps running
        // after the ViewModel is cleared.
        GlobalScope.launch(Dispatchers.Main) {
            val response = storeTask.getStoreType(forUserId, childId, vendorId)
            when (response) {
                is Result.Ok -> {
                    _storeType?.postValue(response.value)
                    Logger.logger("Response = ${response.value}")
                }
                is Result.Error -> {
                    Logger.logger("Response = ${response}")
                    _onError?.postValue(false)
                }
                is Result.Exception -> {
                    Logger.logger("Response = ${response}")
                    _onError?.postValue(false)
                }
            }
        }
    }

}
