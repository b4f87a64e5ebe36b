/*
 * Fetches payment gateway lists for either a store order or fees and hands the outcome to the UI
 * through three LiveData streams: the gateway list, an error message and a loading flag. Both
 * fetch methods launch on the main dispatcher under a supervisor job. Each one raises the loading
 * flag around the task call, then posts a non-empty list to gateways or an error string otherwise.
 * Each stream's backing field is created only when its getter is first read, so observers must
 * subscribe before a fetch for its results to be delivered.
 */
package com.rennonor.SchoolDiary.viewmodels

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.pojo.UserResponse
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.tasks.IEcommerceStoreTask
import com.rennonor.SchoolDiary.util.Logger

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class GatewaysV2ViewModel(application: Application) : AndroidViewModel(application), CoroutineScope {
  /**
   * A SupervisorJob lets one failed fetch coroutine end without cancelling other fetches launched
   * in this scope.
   */
  val sJob: Job = SupervisorJob()
  override val coroutineContext: CoroutineContext
    get() = Dispatchers.Main + sJob

  private val storeTask: IEcommerceStoreTask

  private var _gateways: MutableLiveData<ArrayList<UserResponse.PaymentGatewaysV2>>? = null
  val gateways: LiveData<ArrayList<UserResponse.PaymentGatewaysV2>>
    get() {
      // Created on first read; until then the fetch methods' safe calls on the backing field post
      // nothing.
      if (_gateways == null) {
        _gateways = MutableLiveData()
      }
      return _gateways!!
    }

  private var _error: MutableLiveData<String>? = null
  val error: LiveData<String>
    get() {
      if (_error == null) {
        _error = MutableLiveData()
      }
      return _error!!
    }

  private var _loading: MutableLiveData<Boolean>? = null
  val loading: LiveData<Boolean>
    get() {
      if (_loading == null) {
        _loading = MutableLiveData()
        // Starts at false so an observer sees not-loading before any fetch runs.
        _loading!!.value = false
      }
      return _loading!!
    }

  init {
    // The task comes from the application's dependency component, so the Application passed in
    // must be AppRennonor or this cast throws ClassCastException.
    storeTask = (application as AppRennonor).dataTasksComponent.ecommerceStoreTask
  }

  fun getPaymentGatewayForStore(forUserId: Long, orderId: Long, type: Int) {
    launch {
      // Raised just before the task call and lowered right after it, whatever the result kind.
      _loading?.postValue(true)
      val response = storeTask.getPaymentGateways(forUserId, type, orderId)
      _loading?.postValue(false)
      when (response) {
        is Result.Ok -> {
          Logger.logger("Response " + response.value)
          // A list of size 0 is not posted to gateways; it is reported through error as "No data
          // found." instead.
          val list = response.value as ArrayList<UserResponse.PaymentGatewaysV2>?
          if (list!!.size > 0) _gateways?.postValue(list) else
            _error?.postValue("No data found.")
        }
        is Result.Exception -> {
          // Both failure kinds post an empty string, so observers learn only that an error
          // happened, not which one.
          _error?.postValue("")
          Logger.logger("else")
        }
        is Result.Error -> {
          _error?.postValue("")
          Logger.logger("else")
        }
      }
    }
  }

  /**
   * Same flow as getPaymentGatewayForStore, but without an order id and using the task's fees
   * lookup.
   */
  fun getPaymentGatewayForFees(forUserId: Long, type: Int) {
    launch {
      _loading?.postValue(true)
      val response = storeTask.getPaymentGatewaysForFees(forUserId, type)
      _loading?.postValue(false)
      when (response) {
        is Result.Ok -> {
          Logger.logger("Response " + response.value)
          val list = response.value as ArrayList<UserResponse.PaymentGatewaysV2>?
          if (list!!.size > 0) _gateways?.postValue(list) else
            _error?.postValue("No data found.")
        }
        is Result.Exception -> {
          _error?.postValue("")
          Logger.logger("else")
        }
        is Result.Error -> {
          _error?.postValue("")
          Logger.logger("else")
        }
      }
    }
  }
}
