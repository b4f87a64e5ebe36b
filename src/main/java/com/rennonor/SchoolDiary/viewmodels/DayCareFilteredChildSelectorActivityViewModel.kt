/*
 * Builds a flat list for a child picker from children grouped by age group, then filters that list
 * by name. loadChildren fetches and flattens the data into originalData, and searchChildren
 * filters it without fetching again. Both publish through _filteredData, which exists only after
 * filteredData has been read once, so observers must read it before these calls or their posts are
 * dropped.
 */
package com.rennonor.SchoolDiary.viewmodels

import android.app.Application

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.models.ChildSelectorHeader
import com.rennonor.SchoolDiary.models.ChildSelectorItem
import com.rennonor.SchoolDiary.models.DayCareActivityModel
import com.rennonor.SchoolDiary.models.IChildSelector
import com.rennonor.SchoolDiary.tasks.DaycareTask
import com.rennonor.SchoolDiary.toJson
import com.rennonor.SchoolDiary.util.Logger

import kotlinx.coroutines.launch

class DayCareFilteredChildSelectorActivityViewModel(application: Application) :
    AndroidViewModelSupervisor(application) {

        val daycareTasks: DaycareTask = (getApplication<Application>() as AppRennonor).getDataTasksComponent().daycareTask
        /**
         * The unfiltered list from the last load; it stays empty until loadChildren finishes, so a
         * search before then posts an empty list.
         */
        private var originalData = arrayListOf<IChildSelector>()

        private var _filteredData: MutableLiveData<ArrayList<out IChildSelector>>? = null
        val filteredData : LiveData<ArrayList<out IChildSelector>>
        get() {
            // Created on first read; until then the null-safe postValue calls below do nothing.
            if (_filteredData == null) _filteredData = MutableLiveData()
            return _filteredData!!
        }

        fun loadChildren(forUserId : Long, ageGroups : Array<DayCareActivityModel.DayCareActivityGroup>) {
            launch {
                // one header per age group, followed by its children
                val data = daycareTasks.getChildrenByAgeGroupsAsync(forUserId, ageGroups)
                val list = ArrayList<IChildSelector>()
                // Two groups, A with two children and B with one, become header A, child, child,
                // header B, child, in the map's iteration order.
                data.forEach {
                    list.add(ChildSelectorHeader(it.key))
                    it.value.forEach { child ->
                        list.add(ChildSelectorItem(child))
                    }
                }
                originalData = list
                Logger.logger("Child Selection ${originalData.toJson()}")
                _filteredData?.postValue(originalData)
            }
        }


        fun searchChildren(query: String?) {
            // Null, empty or whitespace-only queries restore the full list.
            if (query.isNullOrBlank()) {
                _filteredData?.postValue(originalData)
            }
            else {
                // headers are always kept, children are matched by name ignoring case
                _filteredData?.postValue(
                    ArrayList(originalData.filter {
                        // Any entry not typed as HEADER is cast to ChildSelectorItem, so every
                        // non-header entry must be that class. Query "li" keeps header A and
                        // "Alice" but drops "Tom", and a group with no matches still shows its
                        // header.
                        if (it.dataType != IChildSelector.DataType.HEADER)
                            (it as ChildSelectorItem).child.fullName.contains(query, true)
                        else
                            true
                    })
                )
            }
        }
}
