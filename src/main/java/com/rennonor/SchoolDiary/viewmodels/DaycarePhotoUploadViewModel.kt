/*
 * Holds the state of a screen that uploads selected images for children under chosen headers. The
 * screen sets image paths through updateFiles, takes label choices from getHeadersList, then calls
 * postPhotos from a coroutine. Progress, outcome and validation text come back through the
 * posting, posted and error LiveData fields.
 */
package com.rennonor.SchoolDiary.viewmodels

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData

import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.tasks.DaycareTask
import com.rennonor.SchoolDiary.util.Constants

import java.util.Calendar

class DaycarePhotoUploadViewModel(application: Application) : AndroidViewModel(application) {
        /**
         * posting is true while an upload runs, posted holds the last outcome and error holds
         * validation text; all are set with postValue, so postPhotos may run off the main thread.
         */
        var posting = MutableLiveData<Boolean>()
        var posted = MutableLiveData<Boolean>()
        var error = MutableLiveData<String>()

        private var _files : MutableLiveData<ArrayList<String>>? = null
        val files : MutableLiveData<ArrayList<String>>
        get() {
            // Created lazily on first access; the getter and updateFiles both go through this
            // path, so callers never see null.
            if (_files == null) _files = MutableLiveData()
            return _files!!
        }

        fun updateFiles(newFiles : ArrayList<String>){
            // postValue applies the list later on the main thread, so files.value may still hold
            // the old list if postPhotos reads it right after this call.
            files.postValue(newFiles)
        }

        private val daycareTask : DaycareTask
        init {
            // The task comes from the application's data component, so the application must be
            // AppRennonor or this cast throws.
            daycareTask = (getApplication<Application>() as AppRennonor)
                .getDataTasksComponent().daycareTask
        }

        fun getHeadersList() : ArrayList<String> {
            val list = ArrayList<String>()
            val rennonor = getApplication<Application>() as AppRennonor
            // Only the first two labels depend on flavor: Euro_Daycarez gets welcome and good-bye,
            // and other flavors get check-in and check-out.
            if (Constants.APP_FLAVOR == Constants.AppFlavor.Euro_Daycarez) {
                list.add(rennonor.resources.getString(R.string.welcome))
                list.add(rennonor.resources.getString(R.string.good_bye))
            }
            else {
                list.add(rennonor.resources.getString(R.string.check_in))
                list.add(rennonor.resources.getString(R.string.check_out))
            }
            // Eighteen fixed labels follow, twenty entries in all, returned in this fixed order.
            list.add(rennonor.resources.getString(R.string.HEADER_BREAKFAST))
            list.add(rennonor.resources.getString(R.string.HEADER_SNACKSAM))
            list.add(rennonor.resources.getString(R.string.HEADER_SNACKSPM))
            list.add(rennonor.resources.getString(R.string.HEADER_LUNCH))
            list.add(rennonor.resources.getString(R.string.HEADER_DINNER))
            list.add(rennonor.resources.getString(R.string.HEADER_WATER))
            list.add(rennonor.resources.getString(R.string.HEADER_MILK))
            list.add(rennonor.resources.getString(R.string.HEADER_JUICE))
            list.add(rennonor.resources.getString(R.string.HEADER_SOUP))
            list.add(rennonor.resources.getString(R.string.HEADER_DIAPER))
            list.add(rennonor.resources.getString(R.string.HEADER_CLOTH))
            list.add(rennonor.resources.getString(R.string.HEADER_ACCIDENT))
            list.add(rennonor.resources.getString(R.string.HEADER_MEDICATION))
            list.add(rennonor.resources.getString(R.string.HEADER_NAP))
            list.add(rennonor.resources.getString(R.string.HEADER_LEARNED))
            list.add(rennonor.resources.getString(R.string.HEADER_REQUEST))
            list.add(rennonor.resources.getString(R.string.HEADER_MOODS))
            list.add(rennonor.resources.getString(R.string.activity))
            return list
        }

        /**
         * Validates the selection, then sends every file with the given children, headers and time
         * in one task call, suspending until it returns.
         */
        suspend fun postPhotos(forUserId: Long, childIds: ArrayList<Long>, headers : ArrayList<String>,
                               dateTime: Calendar) {
            //validate image selection
            if (files.value == null) {
                // Reached when no list was ever set; the empty case below posts the same message,
                // and posting never turns true on either path.
                error.postValue("No image is selected. Please select any image.")
                return
            }
            else if (files.value!!.isEmpty()) {
                error.postValue("No image is selected. Please select any image.")
                return
            }
            posting.postValue(true)
            // Only Result.Ok counts as success; any other result sets posted to false without
            // posting an error message.
            when(val res = daycareTask.postPhotos(forUserId, childIds, files.value!!, headers, dateTime)) {
                is Result.Ok -> {
                    // posting is cleared in both branches, so observers see it end whichever way
                    // the upload goes.
                    posting.postValue(false)
                    posted.postValue(true)
                }
                else -> {
                    posting.postValue(false)
                    posted.postValue(false)
                }
            }
        }
}
