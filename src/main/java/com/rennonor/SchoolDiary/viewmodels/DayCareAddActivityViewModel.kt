/*
 * Supports a screen for recording daycare activities for children. loadActivities reads the
 * activity groups cached in the user's preferences and merges them by activity name, keeping every
 * age range that lists each one. It then publishes only those activities that fit the child's age
 * in months. postActivities packs the chosen time and activity names into field entries for a date
 * and a set of children, sends them through the daycare task and reports the outcome on two lazily
 * created LiveData fields.
 */
package com.rennonor.SchoolDiary.viewmodels

import android.app.Application
import android.text.TextUtils
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.toJson
import com.rennonor.SchoolDiary.UserPreferenceManager
import com.rennonor.SchoolDiary.models.DayCareActivityModel
import com.rennonor.SchoolDiary.models.DayCareActivityModel.DayCareActivityGroup
import com.rennonor.SchoolDiary.pojo.FieldEntry
import com.rennonor.SchoolDiary.pojo.FieldEntryRequest
import com.rennonor.SchoolDiary.tasks.DaycareTask
import com.rennonor.SchoolDiary.util.Logger

class DayCareAddActivityViewModel(application: Application) : AndroidViewModel(application) {

    private val daycareTask: DaycareTask =
        (getApplication<Application>() as AppRennonor).dataTasksComponent.daycareTask

    private var _activities: MutableLiveData<ArrayList<DayCareActivityModel>>? = null
    val activities: LiveData<ArrayList<DayCareActivityModel>>
        get() {
            if (_activities == null) {
                _activities = MutableLiveData()
            }
            return _activities!!
        }

    private var _onSuccessResponse: MutableLiveData<Boolean>? = null
    val onSuccessResponse: LiveData<Boolean>
        get() {
            if (_onSuccessResponse == null) {
                _onSuccessResponse = MutableLiveData()
            }
            return _onSuccessResponse!!
        }

    private var _onErrorResponse: MutableLiveData<String>? = null
    val onErrorResponse: LiveData<String>
        get() {
            if (_onErrorResponse == null) {
                _onErrorResponse = MutableLiveData()
            }
            return _onErrorResponse!!
        }


    fun loadActivities(forUserId: Long, childId: Long) {

        // Age in months from the daycare task. It is the only value the filter below compares
        // against.
        val monthsAge =  daycareTask.getChildAgeInMonths(forUserId, childId)
        val application = getApplication<Application>()
        val activities = UserPreferenceManager.forUser(
                forUserId,
                application!!
        )
                .daycareActivities
        val temp = arrayListOf<DayCareActivityModel>()
        // Merges groups by activity name. The first sighting creates a model, and later ones add
        // that group's min and max months to the same model, so a name listed in groups 12–24 and
        // 36–48 ends with both ranges.
        activities.forEach {
            it.activities.forEach { activityResponse ->
                val exists = temp.find { temp -> temp.value == activityResponse.name }
                if (exists == null) {
                    val activity = DayCareActivityModel(activityResponse.name)
                    activity.ageGroups.add(
                            DayCareActivityGroup(
                                    it.minMonth,
                                    it.maxMonth
                            )
                    )
                    temp.add(activity)
                } else {
                    exists.ageGroups.add(
                            DayCareActivityGroup(
                                    it.minMonth,
                                    it.maxMonth
                            )
                    )
                }
            }
            Log.e("Tag", "Data $monthsAge ${it.minMonth} ${it.maxMonth} $childId")
        }
        // Keeps an activity when any of its ranges contains the age, with both bounds inclusive.
        // With ranges 12–24 and 36–48, ages 24 and 36 pass but 30 does not.
        val filter = temp.filter {  activityModel ->
            activityModel.ageGroups.any {
                it.minAge <= monthsAge && it.maxAge >= monthsAge
            }
        }
        _activities?.postValue(ArrayList(filter))
    }

    fun postActivities(
            forUserId: Long,
            childIds: ArrayList<Long>,
            selectedDate: String,
            activityTime: String?,
            activities: ArrayList<String>
    ) {
        val fieldEntriesList = arrayListOf<FieldEntry>()
        // Two entries are sent: the activity time, which may be null, and the activity names
        // joined with a comma and a space, so [Nap, Lunch] becomes "Nap, Lunch".
        FieldEntry().apply {
            key = "tr1hf5"
            value = activityTime
            fieldEntriesList.add(this)
        }

        FieldEntry().apply {
            key = "a43dfe"
            value = TextUtils.join(", ", activities)
            fieldEntriesList.add(this)
        }

        val fieldEntryRequest = FieldEntryRequest().apply {
            // The field entries are bundled with a fixed key, the selected date and all given
            // child ids into one request.
            this.setFieldEntries(fieldEntriesList, "s9d7za", selectedDate, childIds)
        }
        Logger.logger("fieldEntryRequest## = " + fieldEntryRequest.toJson())

        daycareTask.postFieldEntries(fieldEntryRequest, forUserId, null) {
            if (it.isSuccess) {
                // here activity is created.
                _onSuccessResponse?.postValue(true)
            } else {
                // On failure, false is posted first and then an error text. The text is the
                // response's error if it is non-blank, otherwise a fixed connectivity hint.
                _onSuccessResponse?.postValue(false)
                val error: String? = it.error
                if (error != null && error.isNotBlank()) {
                    _onErrorResponse?.postValue(error)
                } else {
                    _onErrorResponse?.postValue(
                            "Oops! Something went wrong. Please " +
                                    "check your internet connection and try again later."
                    )
                }
            }

        }
    }

    /**
     * Despite its name, this returns the child's age in months from the daycare task, not a child.
     */
    fun getChildById(forUserId: Long, childId: Long):Int{
       return daycareTask.getChildAgeInMonths(forUserId, childId)
    }
}
