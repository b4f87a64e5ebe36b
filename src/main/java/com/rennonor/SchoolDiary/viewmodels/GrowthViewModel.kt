/*
 * Loads a child's growth measurements through the growth task and publishes the list plus one flag
 * per outcome (success, error, exception) as LiveData. The load runs on the main dispatcher under
 * a supervisor job whose children are cancelled when the ViewModel is cleared. The list stream is
 * created lazily on first read of measurementList, so it must be observed before loadMeasurements
 * runs or the list is not delivered.
 */
package com.rennonor.SchoolDiary.viewmodels

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.services.models.GrowthResponse
import com.rennonor.SchoolDiary.tasks.GGrowthTask
import com.rennonor.SchoolDiary.util.Logger

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

class GrowthViewModel(application: Application) : AndroidViewModel(application), CoroutineScope {
  val sJob: Job = SupervisorJob()
  override val coroutineContext: CoroutineContext
    get() = Dispatchers.Main + sJob

  private val growthTask: GGrowthTask = (application as AppRennonor).dataTasksComponent.growthTask

  private var _growthList: MutableLiveData<ArrayList<GrowthResponse>>? = null
  val measurementList: LiveData<ArrayList<GrowthResponse>>
    get() {
      if (_growthList == null) {
        _growthList = MutableLiveData()
      }
      return _growthList!!
    }
  /**
   * Each outcome flag is only ever posted true in this class; none is reset to false here.
   */
  var onSuccess: MutableLiveData<Boolean> = MutableLiveData()
  var onError = MutableLiveData<Boolean>()
  var onException = MutableLiveData<Boolean>()



  fun loadMeasurements(forUserId: Long, childId: Long) {
    launch {
      val r = growthTask.getGrowthResponse(forUserId, childId)
      when(r) {
        is Result.Ok -> {
          // Because of the safe call, if measurementList was never read the list is dropped while
          // onSuccess still fires.
          _growthList?.postValue(r.value)
          Logger.logger("Response = ${r.value}")
          onSuccess.postValue(true)
        }
        is Result.Error -> {
          onError.postValue(true)
          Logger.logger("Response = $r")
        }
        is Result.Exception -> {
          onException.postValue(true)
          Logger.logger("Response = $r")
        }
      }
    }
  }

  override fun onCleared() {
    // Cancels in-flight loads so no results are posted after clearing; cancelChildren leaves sJob
    // itself active.
    sJob.cancelChildren()
    super.onCleared()
  }

}
