/*
 * Shows a bottom sheet listing attendance period by period, in one of two modes chosen by the
 * "type" argument. In parent mode it reads a child id and a date from its arguments. It then
 * fetches that day's attendance in a coroutine on the main thread and either dismisses with a
 * toast, shows a no-data label, or fills the list. In the other mode the caller fills values and
 * allPeriodsCount before the view is created, and no request is made. Both modes render through
 * the inner adapter, and all coroutines share sJob, whose children are cancelled on detach.
 */
package com.rennonor.SchoolDiary.fragments

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.rey.material.widget.ProgressView
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.activity.v2.CalendarActivity
import com.rennonor.SchoolDiary.activity.v3.AttendanceReviewActivity
import com.rennonor.SchoolDiary.pojo.AttendanceChildResponse.Attendance
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.tasks.IAttendanceServiceTask

import hirondelle.date4j.DateTime

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * Acts as its own coroutine scope, so each launch inside it is tied to sJob and runs on the main
 * dispatcher.
 */
class AttendanceSummaryBottomSheet : BottomSheetDialogFragment(), CoroutineScope {
    /**
     * Set only from arguments in onViewCreated; both factory methods put it there, and reading it
     * before it is set throws.
     */
    private lateinit var type: Type
    var childId: Long = 0L
    /**
     * Used as the row count in the non-parent mode; left at 0, the list shows no rows.
     */
    var allPeriodsCount: Int = 0
    /**
     * Must be filled by the caller before the view is created in the non-parent mode; if it is
     * empty, the sheet dismisses itself.
     */
    var values: ArrayList<Attendance> = arrayListOf()
    /**
     * A supervisor job, so one failed child does not cancel the others; onDetach cancels only its
     * children, never the job itself.
     */
    val sJob: Job = SupervisorJob()
    /**
     * Resolved from the application's component on first use, which happens only in loadData.
     */
    private val task: IAttendanceServiceTask by lazy { (AppRennonor.getAppContext() as AppRennonor).dataTasksComponent.attendanceServiceTask }
    /**
     * Built from dateTime without zero padding, so month 4 and day 7 produce "-4-7" in the string,
     * not "-04-07".
     */
    var date: String? = null
    private lateinit var adapter: PeriodSummaryBottomSheetAdapter
    var dateTime: DateTime? = null

    companion object {
        /**
         * Parent-mode factory; the DateTime goes into the Bundle as a Serializable and is read
         * back in onViewCreated.
         */
        fun newInstanceForParentView(childId: Long, date: DateTime): AttendanceSummaryBottomSheet =
                AttendanceSummaryBottomSheet().apply {
                    arguments = Bundle().apply {
                        putSerializable("type", Type.PARENT_VIEW)
                        putLong("child_id", childId)
                        putSerializable("dateTime", date)
                    }
                }

        /**
         * Carries only the type; the caller sets values and allPeriodsCount on the returned
         * instance.
         */
        fun newInstanceForTeacherView(): AttendanceSummaryBottomSheet =
                AttendanceSummaryBottomSheet().apply {
                    arguments = Bundle().apply {
                        putSerializable("type", Type.OTHER)
                    }
                }
    }

    /**
     * Combines the main dispatcher with sJob, so code inside launch may touch views directly.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + sJob


    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_attendance_summary_list_dialog, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The layout manager is set before either branch attaches an adapter.
        requireView().findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(context)
        if (arguments != null) {
            type = arguments!!.getSerializable("type") as Type
            // A missing child_id reads as 0.
            childId = arguments!!.getLong("child_id", 0L)
            // Teacher-view instances carry no dateTime key, so the cast is guarded.
            if (arguments!!.containsKey("dateTime"))
                dateTime = arguments!!.getSerializable("dateTime") as DateTime
        }
        when (type) {
            Type.PARENT_VIEW -> {
                // Without a dateTime, date stays null, and loadData needs it non-null.
                if(dateTime != null)
                    date = "${dateTime?.year}-${dateTime?.month}-${dateTime?.day}"

                loadData()
            }
            else -> {
                // The host activity must be an AttendanceReviewActivity, or the cast throws.
                if (values.isEmpty()) {
                    Toast.makeText(activity as AttendanceReviewActivity, "No data available.", Toast.LENGTH_SHORT)
                            .show()
                    dismiss()
                } else {
                    // isParentView false makes the adapter show one row per period from 1 to
                    // allPeriodsCount.
                    adapter = PeriodSummaryBottomSheetAdapter(activity as AttendanceReviewActivity, values, allPeriodsCount, false)
                    requireView().findViewById<RecyclerView>(R.id.list).adapter = adapter
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val parent = parentFragment
    }


    private fun loadData() {
        // Runs on the main thread; the view is assumed to exist when the progress indicator is
        // started.
        launch {
            requireView().findViewById<ProgressView>(R.id.progressView).start()
            requireView().findViewById<ProgressView>(R.id.progressView).visibility = View.VISIBLE
            // Requests the child's attendance for the formatted date on behalf of the logged-in
            // user.
            val res = task.getChildAttendance(
                    AppRennonor.getLoggedInUserId(), childId, date!!
            )
            // The fragment may have lost its view while the request ran, so the view is touched
            // only if it still exists.
            if (!sJob.isCancelled && view != null) {
                if (requireView().findViewById<ProgressView>(R.id.progressView) != null) {
                    requireView().findViewById<ProgressView>(R.id.progressView).stop()
                    requireView().findViewById<ProgressView>(R.id.progressView).visibility = View.GONE
                }
                when (res) {
                    // Checking the result returned by calling getChildAttendance function.
                    is Result.Ok -> {
                        //If success i.e. response is successful this block will execute.
                        val response = res.value

                        // A null or empty list closes the sheet; the host must be a
                        // CalendarActivity for this cast.
                        if (response.attendance == null || response.attendance!!.isEmpty()) {
                            Toast.makeText(activity as CalendarActivity, "No data available.", Toast.LENGTH_SHORT)
                                    .show()
                            dismiss()
                        } else {
                            // A first entry with periodId 0 is treated as a day without period
                            // data: the label is shown, and the sheet stays open with no adapter.
                            if(response.attendance!!.size > 0 && response.attendance!![0].periodId == 0L){
                                if (requireView().findViewById<TextView>(R.id.tvNoData) != null) {
                                    requireView().findViewById<TextView>(R.id.tvNoData).visibility = View.VISIBLE
                                }
                            } else {
                                // Entries are sorted by period number, and the row count equals
                                // the list size, so each entry gets exactly one row.
                                adapter =
                                    PeriodSummaryBottomSheetAdapter(activity as CalendarActivity,
                                        response.attendance!!.sortedBy { it.periodNumber },
                                        response.attendance!!.size, true)
                                requireView().findViewById<RecyclerView>(R.id.list).adapter = adapter
                                adapter.notifyDataSetChanged()
                            }

                        }
                    }
                    else -> {
                        // Any result other than Ok shows the generic error and closes the sheet.
                        Toast.makeText(
                                context, R.string.oops_something_went_wrong_please_try_again_later, Toast.LENGTH_SHORT
                        ).show()
                        dismiss()
                    }
                }
            }
        }
    }

    override fun onDetach() {
        // Cancels a running load; sJob itself stays active, so a later attach can launch again.
        sJob.cancelChildren()
        super.onDetach()
    }


    enum class Type {
        PARENT_VIEW, OTHER
    }

    /**
     * Renders rows two ways: by period number against a fixed count, or directly from the list.
     */
    private inner class PeriodSummaryBottomSheetAdapter(
            val context: Context,
            var values: List<Attendance>,
            private val allPeriodsCount: Int,
            val isParentView: Boolean
    ) : RecyclerView.Adapter<PeriodSummaryBottomSheetAdapter.ViewHolder>() {
        override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int
        ): ViewHolder = ViewHolder(LayoutInflater.from(parent.context), parent)

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Rows stand for periods, not list entries. For example, with allPeriodsCount 6 and
            // entries only for periods 1 and 3, rows 2, 4, 5 and 6 show Unknown.
            if (!isParentView) {
                /*
                 * All Periods Dynamic Count Element Show As Per Periods Count
                 *
                 */
                val periodNumber = holder.adapterPosition + 1
                holder.periodNumber.text = periodNumber.toString()
                // Takes the first entry with this period number; entries for periods above
                // allPeriodsCount are never shown.
                val attendanceItem = values.find { it.periodNumber == periodNumber }
                if (attendanceItem == null) {
                    // Default case.
                    holder.periodStatus.setImageDrawable(changeDrawableColor(Color.parseColor("#f0f0f0"))) // Default color on null condition.
                    holder.attendanceStatus.text = "Unknown"
                } else {
                    // Mode codes map 0 to Absent, 1 to Present, 2 to Late arrival, 3 to Half Day
                    // and 4 to Leave; 1 and 4 share a colour, and any other value shows Unknown.
                    when (attendanceItem.mode) {
                        0L -> {
                            holder.periodStatus.setImageDrawable(changeDrawableColor(Color.parseColor("#F40C0C"))) // Red
                            holder.attendanceStatus.text = "Absent"
                        }

                        1L -> {
                            holder.periodStatus.setImageDrawable(changeDrawableColor(Color.parseColor("#9FE554"))) // Green
                            holder.attendanceStatus.text = "Present"
                        }

                        2L -> {
                            holder.periodStatus.setImageDrawable(changeDrawableColor(Color.parseColor("#FDFFEB3B"))) // Yellow
                            holder.attendanceStatus.text = "Late arrival"
                        }

                        3L -> {
                            holder.periodStatus.setImageDrawable(changeDrawableColor(Color.parseColor("#FF03A9F4"))) // Blue
                            holder.attendanceStatus.text = "Half Day"
                        }

                        4L -> {
                            holder.periodStatus.setImageDrawable(changeDrawableColor(Color.parseColor("#9FE554"))) // Green
                            holder.attendanceStatus.text = "Leave"
                        }

                        else -> {
                            holder.periodStatus.setImageDrawable(changeDrawableColor(Color.parseColor("#f0f0f0"))) // Default color for unknown mode.
                            holder.attendanceStatus.text = "Unknown"
                        }
                    }
                }
            } else {
                // Indexes straight into the list, which stays in bounds because the parent branch
                // passes the list size as the count.
                val item = values[position] // list Adapter's Data
                holder.periodNumber.text = "${item.periodNumber}"
                when (item.mode) {
                    0L -> {
                        holder.periodStatus.setImageDrawable(changeDrawableColor(Color.parseColor("#F40C0C"))) // Red
                        holder.attendanceStatus.text = "Absent"
                    }
                    1L -> {
                        holder.periodStatus.setImageDrawable(changeDrawableColor(Color.parseColor("#9FE554"))) // Green
                        holder.attendanceStatus.text = "Present"
                    }
                    2L -> {
                        holder.periodStatus.setImageDrawable(changeDrawableColor(Color.parseColor("#FDFFEB3B"))) // Yellow
                        holder.attendanceStatus.text = "Late arrival"
                    }
                    3L -> {
                        holder.periodStatus.setImageDrawable(changeDrawableColor(Color.parseColor("#FF03A9F4"))) // Blue
                        holder.attendanceStatus.text = "Half Day"
                    }
                    4L -> {
                        holder.periodStatus.setImageDrawable(changeDrawableColor(Color.parseColor("#9FE554"))) // Green
                        holder.attendanceStatus.text = "Leave"
                    }
                    else -> {
                        holder.periodStatus.setImageDrawable(changeDrawableColor(Color.parseColor("#f0f0f0"))) // Default color for unknown mode.
                        holder.attendanceStatus.text = "Unknown"
                    }
                }
            }
        }

        /**
         * Uses the count given at construction rather than values.size, which lets the teacher
         * mode show rows for periods that have no entry.
         */
        override fun getItemCount(): Int = allPeriodsCount

        /**
         * Mutating gives this copy its own state, so the tint does not spread to other uses of the
         * shared circle drawable; SRC_IN keeps the shape and replaces its colour. A fresh drawable
         * is loaded on each bind.
         */
        private fun changeDrawableColor(newColor: Int): Drawable {
            val drawable = ContextCompat.getDrawable(context, R.drawable.circle_image)
            val mutatedDrawable = drawable?.mutate()
            mutatedDrawable!!.colorFilter = PorterDuffColorFilter(newColor, PorterDuff.Mode.SRC_IN)
            return mutatedDrawable

        }

        /**
         * Inflates each row without attaching it, because RecyclerView attaches the row itself.
         */
        inner class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(
                inflater.inflate(
                        R.layout.fragment_attendance_summary_list_item,
                        parent,
                        false
                )
        ) {
            /**
             * The three child views are looked up once per holder and reused on every bind.
             */
            internal val periodStatus: ImageView = itemView.findViewById(com.rennonor.npsdiary.R.id.imageStatus)
            internal val periodNumber: TextView = itemView.findViewById(R.id.periodNumber)
            internal val attendanceStatus: TextView = itemView.findViewById(R.id.attendanceStatus)
        }
    }
}
