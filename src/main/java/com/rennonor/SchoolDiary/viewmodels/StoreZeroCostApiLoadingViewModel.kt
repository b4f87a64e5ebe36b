/*
 * Runs a zero-cost checkout verification for a user and vendor through the ecommerce store task
 * and reports the outcome through two lazily created LiveData streams. The UI reads checkOut and
 * onError to create their holders, then calls getCheckOutObject. Its coroutine on the main
 * dispatcher posts either the verified CheckOutStatus or an error flag.
 */
package com.rennonor.SchoolDiary.viewmodels

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.services.models.CheckOutStatus
import com.rennonor.SchoolDiary.services.models.ZeroCostProductCheckoutRequest
import com.rennonor.SchoolDiary.tasks.IEcommerceStoreTask
import com.rennonor.SchoolDiary.util.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

import kotlin.coroutines.CoroutineContext

class StoreZeroCostApiLoadingViewModel(application: Application): AndroidViewModel(application), CoroutineScope {

  /**
   * Coroutines launched here start on the main thread and are children of sJob, so onCleared can
   * cancel them together.
   */
  override val coroutineContext: CoroutineContext
    get() = Dispatchers.Main + sJob

  /**
   * A SupervisorJob keeps one failed child coroutine from cancelling its sibling requests.
   */
  val sJob: Job = SupervisorJob()

  private val storeTask:IEcommerceStoreTask =
    (getApplication<Application>() as AppRennonor).dataTasksComponent.ecommerceStoreTask


  private var _checkOut:MutableLiveData<CheckOutStatus>?=null
  private var _onError:MutableLiveData<Boolean>?=null

  /**
   * Created on first read; until then the backing field is null, and a result posted through it
   * before that read is dropped by the safe call.
   */
  val checkOut: LiveData<CheckOutStatus>
  get() =  run {
    if(_checkOut==null) _checkOut = MutableLiveData()
    return@run _checkOut!!
  }
  val onError: LiveData<Boolean>
    get() =  run {
      if(_onError==null) _onError = MutableLiveData()
      return@run _onError!!
    }


  override fun onCleared() {
    // Cancels in-flight checkout requests while leaving sJob itself active.
    sJob.cancelChildren()
    super.onCleared()
  }

  fun getCheckOutObject(forUserId: Long, vendorId: Long, checkoutRequest: ZeroCostProductCheckoutRequest) {
    launch {
      when {
        else -> {
          when(val checkoutVerifyRequest =
            storeTask.checkoutVerifyRequest(forUserId, vendorId,checkoutRequest )) {
            is Result.Ok -> {
              _checkOut?.postValue(checkoutVerifyRequest.value)
              Logger.logger("Response = ${checkoutVerifyRequest.value}")
            }
            else -> {
              // Any non-Ok result posts false, and the error detail is not passed on.
              _onError?.postValue(false)
            }
          }
        }
      }
    }
  }


}
