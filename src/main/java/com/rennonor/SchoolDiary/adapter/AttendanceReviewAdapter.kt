/*
 * Lists one row per child with the child's name and an optional roll number, and nests a
 * horizontal list of that child's period records in each row. Callers fill periodSummaryList,
 * which all rows share and each row filters by child at bind time. Tapping a row opens a bottom
 * sheet with the same filtered records and the total period count.
 */
package com.rennonor.SchoolDiary.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.fragments.AttendanceSummaryBottomSheet
import com.rennonor.SchoolDiary.pojo.AttendanceChildResponse
import com.rennonor.SchoolDiary.pojo.ChildrenAttendanceList

class AttendanceReviewAdapter(
    val context: Context,
    var childrenNameList: ArrayList<ChildrenAttendanceList>,
    fragmentManager: FragmentManager,
    val allPeriodsCount: Int
) :
    RecyclerView.Adapter<AttendanceReviewAdapter.ContentViewHolder>() {

    /**
     * Attendance records for all children together; each row picks its own entries by childId, so
     * rows bound while this is empty show no period records.
     */
    var periodSummaryList: ArrayList<AttendanceChildResponse.Attendance> = arrayListOf()
    private var _fragmentManager: FragmentManager

    init {
        _fragmentManager = fragmentManager
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ContentViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.attendance_review_adapter_layout, parent, false)
    )

    override fun getItemCount(): Int {
        return childrenNameList.size
    }

    override fun onBindViewHolder(holder: ContentViewHolder, position: Int) {

        holder.childrenName.text = childrenNameList[position].name

        // A roll number of 0 counts as absent and hides the label instead of showing "Roll No: 0".
        if (childrenNameList[position].rollNo == 0) {
            holder.rollnumber.visibility = View.GONE
        } else {
            holder.rollnumber.visibility = View.VISIBLE
            holder.rollnumber.text = "Roll No: " + childrenNameList[position].rollNo.toString()

        }
        
        // Recycled holders keep their layout manager, so one is created only the first time a
        // holder is bound.
        if (holder.periodsRecyclerView.layoutManager==null){
            holder.periodsRecyclerView.layoutManager =
                LinearLayoutManager(
                    holder.periodsRecyclerView.context,
                    RecyclerView.HORIZONTAL,
                    false
                )
        }

        // Example: records for child 7 with periods 3 and 1, plus one record for child 9, give
        // child 7's row the list [period 1, period 3].
        val finalArray = periodSummaryList.filter {
            it.childId==childrenNameList[position].childId
        }.sortedBy {
            it.periodNumber
        }.toCollection(arrayListOf())

        // A new nested adapter is built on every bind and replaces whatever a recycled holder
        // showed before.
        val adapter = PeriodStatusAdapter(
            context,
            finalArray.toMutableList(),
            allPeriodsCount
        )

        holder.periodsRecyclerView.adapter = adapter
        adapter.notifyDataSetChanged()



        // The listener captures this bind's finalArray, so the sheet shows the records as they
        // were when the row was last bound.
        holder.itemView.setOnClickListener {
            val bottomSheetFragment =
                AttendanceSummaryBottomSheet.newInstanceForTeacherView()
            bottomSheetFragment.values = (
                finalArray
            )
            bottomSheetFragment.allPeriodsCount = allPeriodsCount
            bottomSheetFragment.show(_fragmentManager, bottomSheetFragment.tag)
        }
    }

    inner class ContentViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var childrenName = view.findViewById<TextView>(R.id.childrenName)
        var rollnumber = view.findViewById<TextView>(R.id.childrenRollNo)
        var divider = view.findViewById<View>(R.id.divider)
        var periodsRecyclerView: RecyclerView = view.findViewById(R.id.periodsRecyclerView)

    }
}
