/*
 * Lists one grade's children for attendance review on a given date, with period summaries loaded
 * through a view model. The constructor stores its values in the arguments, and the getters read
 * them back from there. onCreateView requests the summary, registers the observer and builds the
 * adapter sorted by roll number. The host can call onDataSetChange to re-sort once onCreateView
 * has run.
 */
package com.rennonor.SchoolDiary.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.toJson
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.activity.v3.AttendanceReviewActivity
import com.rennonor.SchoolDiary.adapter.AttendanceReviewAdapter
import com.rennonor.SchoolDiary.pojo.ChildrenAttendanceList
import com.rennonor.SchoolDiary.services.models.PeriodResponse
import com.rennonor.SchoolDiary.util.Logger
import com.rennonor.SchoolDiary.viewmodels.AttendanceReviewViewModel

class ChildrenAttendanceReviewFragment(): Fragment() {
	// The values are kept in the arguments, so a fragment the system recreates after a rotation or
	// process death shows the same children.
	constructor(type: Int, gradeId: Long, stringDate: String, childrenName: ArrayList<ChildrenAttendanceList>, allPeriods: ArrayList<PeriodResponse>) : this() {
		arguments = Bundle().apply {
			putInt("type", type)
			putLong("gradeId", gradeId)
			putString("stringDate", stringDate)
			putSerializable("childrenName", childrenName)
			putSerializable("allPeriods", allPeriods)
		}
	}
	/**
	 * Each getter reads the arguments on every access, so requireArguments throws if the
	 * no-argument constructor was used without arguments being set.
	 */
	val type get() = requireArguments().getInt("type")
	val gradeId get() = requireArguments().getLong("gradeId")
	val stringDate get() = requireArguments().getString("stringDate")!!
	private val childrenName get() = requireArguments().getSerializable("childrenName") as ArrayList<ChildrenAttendanceList>
	private val allPeriods get() = requireArguments().getSerializable("allPeriods") as ArrayList<PeriodResponse>
	private lateinit var recyclerView : RecyclerView
	private lateinit var adapter: AttendanceReviewAdapter

	var updatedChildrenNameList: ArrayList<ChildrenAttendanceList> = arrayListOf()
	private lateinit var viewModel: AttendanceReviewViewModel
	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		// Inflate the layout for this fragment
		val view = inflater.inflate(R.layout.children_attendance_review_fragment,container,false)
		viewModel = ViewModelProviders.of(this).get(AttendanceReviewViewModel::class.java)
		viewModel.loadPeriodSummary(AppRennonor.getLoggedInUserId(),gradeId,stringDate)
		// init runs before adapter is assigned. This works because a LiveData observer tied to the
		// fragment's lifecycle gets values only once the fragment is started, which is after this
		// method returns.
		init()
		recyclerView = view.findViewById(com.rennonor.npsdiary.R.id.recyclerView)
		recyclerView.layoutManager = LinearLayoutManager(context)
		recyclerView.adapter =
			AttendanceReviewAdapter((activity as AttendanceReviewActivity), ArrayList(childrenName.sortedWith(compareBy({ if(it.rollNo > 0)it.rollNo else Int.MAX_VALUE },{ it.name }))),
				(activity as AttendanceReviewActivity).supportFragmentManager,allPeriods.size)
		adapter = recyclerView.adapter as AttendanceReviewAdapter
		adapter.notifyDataSetChanged()
		return view
	}

	fun onDataSetChange(isSortByRollNo: Boolean) {
		if (isSortByRollNo) {
			updatedChildrenNameList = ArrayList(childrenName.sortedWith(compareBy({ if(it.rollNo > 0)it.rollNo else Int.MAX_VALUE },{ it.name })))
		} else {
			// Name-only order ignores roll numbers entirely.
			updatedChildrenNameList = ArrayList(childrenName.sortedBy { it.name })
		}
		// Gives the adapter a new sorted copy, while the list in the arguments keeps its original
		// order.
		adapter.childrenNameList = updatedChildrenNameList
		adapter.notifyDataSetChanged()

	}

	private fun init() {

		viewModel.periodStatusList.observe(this, Observer {
			it?.let {
				adapter.periodSummaryList = it.attendance
				adapter.notifyDataSetChanged()

			}
			// Runs on every emission because it sits outside the null check.
			Logger.logger("ArrayList== ${it.toJson()}")

		})
	}
}
