/*
 * Lists PeriodResponse items as rows showing the start-to-end time span and the first subject's
 * name, and passes the tapped period to onItemClick, which the caller sets.
 */
package com.rennonor.SchoolDiary.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.services.models.PeriodResponse
import com.rennonor.SchoolDiary.util.DateUtils

import java.text.SimpleDateFormat

class PeriodListAdapter(var dataSource: ArrayList<PeriodResponse>) :
    RecyclerView.Adapter<PeriodListAdapter.ViewHolder>() {
    var onItemClick: ((PeriodResponse) -> Unit)? = null

     override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PeriodListAdapter.ViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.period_list_item, parent, false)
        val viewHolder = ViewHolder(view)

        // The position is looked up when the tap happens, not when the holder is made, so a
        // recycled holder reports the period it currently shows.
        view.setOnClickListener {
            onItemClick?.invoke(dataSource[viewHolder.adapterPosition])
        }

        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val dataModel = dataSource[position]
        // Twelve-hour clock with an AM/PM marker, so a start of 14:30 prints as 02:30 PM in the
        // row's span.
        val dateFormat = SimpleDateFormat("hh:mm a")
        val timing =
            "${dateFormat.format(DateUtils.getDateFromString(dataModel.startTime))} - ${dateFormat.format(
                DateUtils.getDateFromString(dataModel.endTime)
            )}"
        holder.titleTextView.text = timing
        // Null or empty teacherSubjects hides the second text view; otherwise only the first
        // subject's name is shown, even when several exist.
        if (dataModel.teacherSubjects?.isNotEmpty() == true) {
            holder.timeTextView.text = dataModel.teacherSubjects[0].subjectName
            holder.timeTextView.visibility = View.VISIBLE
        } else
            holder.timeTextView.visibility = View.GONE
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }


    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        var titleTextView: TextView
        var timeTextView: TextView

        init {
            titleTextView = view.findViewById(R.id.title)
            timeTextView = view.findViewById(R.id.timeTextView)

        }
    }
}
