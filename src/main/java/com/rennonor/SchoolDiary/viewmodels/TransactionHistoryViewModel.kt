/*
 * Fetches all payment transactions of a user through the payment history task and exposes the
 * response, an error message and a loading flag as LiveData created on first read. loadData posts
 * loading true and runs the request in a main-dispatcher coroutine under a SupervisorJob. It then
 * maps the three result kinds onto those streams and posts loading false. Each post uses a safe
 * call on a nullable backing field, so a stream whose getter has not been read yet receives
 * nothing.
 */
package com.rennonor.SchoolDiary.viewmodels

import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.pojo.MyOrders
import com.rennonor.SchoolDiary.pojo.PaymentHistory
import com.rennonor.SchoolDiary.services.NullableResult
import com.rennonor.SchoolDiary.services.models.PaymentHistoryResponse
import com.rennonor.SchoolDiary.tasks.IPaymentHistoryTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import kotlin.coroutines.CoroutineContext

class TransactionHistoryViewModel(application: Application) : AndroidViewModel(application), CoroutineScope {

  override val coroutineContext: CoroutineContext
    get() = Dispatchers.Main + sJob

  val sJob: Job = SupervisorJob()

  /**
   * Each backing field stays null until its public getter creates it; after that, the getter
   * returns the same instance on every read.
   */
  private var _transactions: MutableLiveData<PaymentHistoryResponse>? = null
  private var _allMyOrders: MutableLiveData<ArrayList<MyOrders>>? = null
  private var _errors: MutableLiveData<String>? = null
  private var _loading: MutableLiveData<Boolean>? = null



  private var paymentHistoryTask: IPaymentHistoryTask = (getApplication<Application>() as AppRennonor).dataTasksComponent.paymentHistoryTask


  private var list: List<PaymentHistory> = mutableListOf()

  val transactions
    get() = run {
      if (_transactions == null) _transactions = MutableLiveData()
      return@run _transactions!!
    }
  val allMyOrders
    get() = run {
      if (_allMyOrders == null) _allMyOrders = MutableLiveData()
      return@run _allMyOrders!!
    }

  val errors
    get() = run {
      if (_errors == null) _errors = MutableLiveData()
      return@run _errors!!
    }

  val loading
    get() = run {
      if (_loading == null) _loading = MutableLiveData()
      return@run _loading!!
    }


  fun loadData(forUserId: Long) {
    _loading?.postValue(true)

    launch {
      when (val paymentHistoryResponse = paymentHistoryTask.getAllTransations(forUserId)) {
        is NullableResult.Ok -> {
          // A null error tells observers that the last load succeeded, clearing any earlier
          // message.
          _errors?.postValue(null)
          // The cast requires Ok to carry a non-null PaymentHistoryResponse; a null value would
          // make the cast throw inside the coroutine before loading is reset.
          _transactions?.postValue(paymentHistoryResponse.value as PaymentHistoryResponse)
        }
        is NullableResult.Error -> {
          Log.e("Rennonor : ", "Error occurred", paymentHistoryResponse.exception)
          FirebaseCrashlytics.getInstance().recordException(paymentHistoryResponse.exception)
          // Both failure kinds log the exception, record it to Crashlytics and post one generic
          // message; loading is still reset below.
          _errors?.postValue("Some error occurred. Please try again later.")
        }
        is NullableResult.Exception -> {
          FirebaseCrashlytics.getInstance().recordException(paymentHistoryResponse.exception)
          Log.e("Rennonor : ", "Exception occurred", paymentHistoryResponse.exception)
          _errors?.postValue("Some error occurred. Please try again later.")
        }
      }

      // Runs after every result branch that completes, so a failed load still ends the loading
      // state.
      _loading?.postValue(false)
    }
  }

}
