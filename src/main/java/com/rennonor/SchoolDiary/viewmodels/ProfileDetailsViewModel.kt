/*
 * Loads media for a pair of user ids through a data task taken from the application component and
 * exposes it, with a loading flag and an error channel, as lazily created LiveData. Coroutines run
 * on the main dispatcher under a supervisor job. loadMediaFromDb posts only to LiveData that a
 * getter has already created, so loading and mediaList must be read before calling it.
 */
package com.rennonor.SchoolDiary.viewmodels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.pojo.MediaDetails
import com.rennonor.SchoolDiary.tasks.IProfileDetailsTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

class ProfileDetailsViewModel(application: Application):AndroidViewModel(application),CoroutineScope{
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + sJob
    /**
     * coroutineContext reads this on each access; a SupervisorJob keeps one failed launch from
     * cancelling the others.
     */
    val sJob: Job = SupervisorJob()
    val task: IProfileDetailsTask = getApplication<AppRennonor>()
            .dataTasksComponent
            .profileDetailsTask


    private var _loading:MutableLiveData<Boolean>?=null
    val loading:LiveData<Boolean>
        get() {
            // Created on first read and seeded with false, so observers get a defined value at
            // once, unlike error and mediaList.
            if(_loading==null){
                _loading = MutableLiveData()
                _loading!!.value = false
            }
            return _loading!!
        }

    private var _error:MutableLiveData<String>?=null
    val error:LiveData<String>
        get() {
            if(_error==null)
                _error = MutableLiveData()
            return _error!!
        }

    fun loadMediaFromDb(forUserId:Long,otherUserId:Long){
        _loading?.postValue(true)
        launch {
            // The returned list is cast to ArrayList; any other List implementation throws
            // ClassCastException here.
            val list = task.getMediaBetweenTwoUsers(forUserId,otherUserId) as ArrayList<MediaDetails>
            _mediaList?.postValue(list)
            // loading ends once the media has been delivered
            _loading?.postValue(false)
        }
    }

    private var _mediaList:MutableLiveData<ArrayList<MediaDetails>>?=null
    val mediaList:LiveData<ArrayList<MediaDetails>>
            get() {
                if(_mediaList==null)
                    _mediaList = MutableLiveData()
                return _mediaList!!
            }

}
