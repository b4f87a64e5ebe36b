/*
 * Loads every order of a user for a given child from the payment history task. It exposes the
 * order list, an error message and a loading flag as lazily created LiveData. Observers should
 * read myAllOrders, errors and loading before calling loadAllMyOrder, because each post goes
 * through a safe call on a backing field that stays null until its getter runs. The request runs
 * in a coroutine on the main dispatcher under a SupervisorJob.
 */
package com.rennonor.SchoolDiary.viewmodels

import android.app.Application
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.pojo.MyOrders
import com.rennonor.SchoolDiary.services.NullableResult
import com.rennonor.SchoolDiary.tasks.IPaymentHistoryTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import kotlin.coroutines.CoroutineContext

class TransactionHistoryDetailedViewModel(application: Application) : AndroidViewModel(application), CoroutineScope {

  override val coroutineContext: CoroutineContext
    get() = Dispatchers.Main + sJob

  val sJob: Job = SupervisorJob()

  private var _myAllOrders: MutableLiveData<ArrayList<MyOrders>>? = null
  private var _errors: MutableLiveData<String>? = null
  private var _loading: MutableLiveData<Boolean>? = null

  private var paymentHistoryTask: IPaymentHistoryTask = (getApplication<Application>() as AppRennonor).dataTasksComponent.paymentHistoryTask

  val myAllOrders
    get() = run {
      if (_myAllOrders == null) _myAllOrders = MutableLiveData<ArrayList<MyOrders>>()
      return@run _myAllOrders!!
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


  fun loadAllMyOrder(forUserId: Long, childId: Long) {
    // Loading is set before the coroutine starts and is reset to false after whichever result
    // branch ran.
    _loading?.postValue(true)

    launch {
      when (val myAllOrders = paymentHistoryTask.getAllMyOrders(forUserId,childId)) {
        is NullableResult.Ok -> {
          // Posting null clears an earlier failure message after a successful reload; a null order
          // list is replaced by an empty one, so observers never receive null from this branch.
          _errors?.postValue(null)
          _myAllOrders?.postValue(myAllOrders.value ?: arrayListOf())
        }
        is NullableResult.Error -> {
          Log.e("Rennonor : ", "Error occurred", myAllOrders.exception)
          FirebaseCrashlytics.getInstance().recordException(myAllOrders.exception)
          // Error and Exception results are both logged and recorded to Crashlytics, and both show
          // the same generic message.
          _errors?.postValue("Some error occurred. Please try again later.")
        }
        is NullableResult.Exception -> {
          FirebaseCrashlytics.getInstance().recordException(myAllOrders.exception)
          Log.e("Rennonor : ", "Exception occurred", myAllOrders.exception)
          _errors?.postValue("Some error occurred. Please try again later.")
        }
      }
      _loading?.postValue(false)
    }
  }

}
