/*
 * Draws one numbered circle per period, 1 through allPeriodsCount, tinted by the attendance record
 * with the matching periodNumber. The row count comes from allPeriodsCount rather than values, so
 * periods without a record still appear. Each bind builds a fresh tinted drawable through
 * changeDrawableColor.
 */
package com.rennonor.SchoolDiary.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.pojo.AttendanceChildResponse

class PeriodStatusAdapter(
    val context: Context,
    var values: List<AttendanceChildResponse.Attendance>,
    private val allPeriodsCount: Int
) : RecyclerView.Adapter<PeriodStatusAdapter.ViewHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ViewHolder(inflater, parent)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Period numbers are one-based: position 0 shows and looks up period 1. If several records
        // share a number, only the first is used.
        val thsPeriod = holder.adapterPosition + 1
        holder.periodStatus.text = thsPeriod.toString()
        val attendanceStatus = values.firstOrNull {
            it.periodNumber == thsPeriod
        }
        if (attendanceStatus != null) {
            // Modes 0, 2 and 3 each get their own color; mode 1, mode 4 and any other value share
            // one.
            when (attendanceStatus.mode) {
                0.toLong() -> {
                    holder.periodStatus.background = changeDrawableColor(Color.parseColor("#F40C0C"))
                }
                1.toLong() -> {
                    holder.periodStatus.background = changeDrawableColor(Color.parseColor("#9FE554"))
                }
                2.toLong() -> {
                    holder.periodStatus.background = changeDrawableColor(Color.parseColor("#FDFFEB3B"))
                }
                3.toLong() -> {
                    holder.periodStatus.background = changeDrawableColor(Color.parseColor("#FF03A9F4"))
                }
                4.toLong() -> {
                    holder.periodStatus.background = changeDrawableColor(Color.parseColor("#9FE554"))
                }
                else -> {
                    holder.periodStatus.background = changeDrawableColor(Color.parseColor("#9FE554"))
                }
            }

        } else {
            // No matching record, as for periods beyond those in values, gives a separate plain
            // fill.
            holder.periodStatus.background = changeDrawableColor(Color.parseColor("#f0f0f0"))
        }
    }

    override fun getItemCount() = allPeriodsCount

    private fun changeDrawableColor(newColor: Int): Drawable {
        // mutate() gives this copy its own state, so its color filter does not recolor other
        // circles from the same resource; SRC_IN keeps the circle's shape and fills it with
        // newColor.
        return ContextCompat.getDrawable(context, R.drawable.circle_image)?.mutate()!!.apply {
            colorFilter = PorterDuffColorFilter(newColor, PorterDuff.Mode.SRC_IN)
        }
    }

    inner class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
        RecyclerView.ViewHolder(inflater.inflate(R.layout.period_status_item, parent, false)) {
        internal val periodStatus: TextView = itemView.findViewById(R.id.periodStatus)
    }
}
