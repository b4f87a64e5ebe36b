/*
 * Shows incident reports in a RecyclerView, one card per report with its type, the incident date
 * split into day, month and year, and a coloured status. Click and long-click listeners are
 * attached once per holder when it is created. They resolve the report from the holder's current
 * adapter position only when tapped, then pass it to onItemClick or onItemLongClick if set.
 * Callers can assign the callbacks after construction, because they are read at click time.
 */
package com.rennonor.SchoolDiary.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.services.models.IncidentReportResponse
import com.rennonor.SchoolDiary.util.DateUtils
import com.rennonor.SchoolDiary.util.Logger

import java.text.SimpleDateFormat
import java.util.Calendar

class IncidentListAdapter(var incidents: ArrayList<IncidentReportResponse>) : RecyclerView.Adapter<IncidentListAdapter.IncidentsViewHolder>() {

    /**
     * While these stay null, taps and long presses are only logged.
     */
    var onItemClick: ((IncidentReportResponse) -> Unit)? = null
    var onItemLongClick: ((IncidentReportResponse) -> Unit)? = null


    inner class IncidentsViewHolder (itemView: View) : RecyclerView.ViewHolder(itemView) {
        var type = itemView.findViewById(R.id.textDescription) as TextView
        var txtDay = itemView.findViewById(R.id.txtDay) as TextView
        var txtMonth = itemView.findViewById(R.id.txtMonth) as TextView
        var txtYear = itemView.findViewById(R.id.txtYear) as TextView
        var status = itemView.findViewById(R.id.status) as TextView
        var container = itemView.findViewById(R.id.container) as CardView
        var relativeLayout = itemView.findViewById(R.id.layout1) as RelativeLayout

    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IncidentsViewHolder {
        val inflater  = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.incident_list_adapter, parent, false)

        val viewHolder = IncidentsViewHolder(view)
        viewHolder.container.setOnLongClickListener {
            Logger.logger("onItemLongClick")
            onItemLongClick?.let {
                // getOrNull skips the callback when the position is NO_POSITION (-1) or past the
                // end of the list, as can happen while an item is being removed.
                incidents.getOrNull(viewHolder.adapterPosition)?.let(it)
            }
            // Returning true consumes the long press, so the click listener does not also fire for
            // it.
            true
        }

        viewHolder.container.setOnClickListener {
            Logger.logger("onItemClick")
            onItemClick?.let {
                incidents.getOrNull(viewHolder.adapterPosition)?.let(it)
            }
        }


        return viewHolder
    }

    override fun getItemCount(): Int {
        return incidents.size
    }

    override fun onBindViewHolder(holder: IncidentsViewHolder, position: Int) {
        holder.type.text = incidents[position].incidentType?.typeOfIncident

        // The date is split using the device's default locale and time zone, so the month
        // abbreviation and the day number, for example "Mar" and 7, follow the device settings.
        val date = DateUtils.getDateFromString(incidents[position].dateOfIncident)
        val cal = Calendar.getInstance()
        cal.time = date
        val month_date = SimpleDateFormat("MMM")
        val monthName = month_date.format(date)
        val day = cal.get(Calendar.DAY_OF_MONTH)
        val year = cal.get(Calendar.YEAR)

        holder.txtMonth.text = monthName
        holder.txtDay.text = day.toString()
        holder.txtYear.text = year.toString() + ""

        // Status is matched ignoring case, so "ASSIGNED" and "assigned" both select the yellow
        // border and orange text.
        if (incidents[position].incidentStatus.equals("assigned", true)){
            holder.relativeLayout.setBackgroundResource(R.drawable.yellow_round_border)
            holder.status.text = "Assigned"
            holder.status.setTextColor(Color.parseColor("#FF9900"))
        }else if (incidents[position].incidentStatus.equals("closed", true)){
            holder.relativeLayout.setBackgroundResource(R.drawable.green_round_border)
            holder.status.text = "Closed"
            holder.status.setTextColor(Color.parseColor("#5fba7d"))
        }
        else if (incidents[position].incidentStatus.equals("open", true)){
            holder.relativeLayout.setBackgroundResource(R.drawable.red_round_border)
            holder.status.text = "Open"
            holder.status.setTextColor(Color.parseColor("#F32013"))
        }
        else{
            holder.relativeLayout.setBackgroundResource(R.drawable.green_round_border)
            holder.status.text = "Open"
            holder.status.setTextColor(Color.parseColor("#5fba7d"))
        }
    }

    /**
     * Each position gets its own view type, so RecyclerView reuses a holder only for the same
     * position and creates a new holder for every other one.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }
}
