/*
 * Lists growth measurements, each with a height, a weight and a date. The date is split into
 * month, day and year fields. A zero height or weight is treated as not recorded and shown as a
 * dash.
 */
package com.rennonor.SchoolDiary.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.services.models.GrowthResponse
import com.rennonor.SchoolDiary.toJson
import com.rennonor.SchoolDiary.util.DateUtils
import com.rennonor.SchoolDiary.util.Logger

import java.text.SimpleDateFormat
import java.util.ArrayList

class GrowthListAdapter(private val context: Context, private val measurementList: ArrayList<GrowthResponse>) : RecyclerView.Adapter<GrowthListAdapter.ContentViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContentViewHolder {
        // Logs the whole list as JSON every time a new holder is created.
        Logger.logger("Measurement List Adapter :- " + measurementList.toJson())
        val view = LayoutInflater.from(parent.context).inflate(R.layout.growth_list_adapter,null)
        return ContentViewHolder(view)
    }

    override fun getItemCount(): Int {
        return measurementList.size
    }

    override fun onBindViewHolder(holder: ContentViewHolder, position: Int) {
        val data = measurementList[position]
        // Height 0.0 with weight 12.5 shows "  -  " and "12.5 kg". When both are zero, this branch
        // still wins and shows "0.0 kg".
        if(data.height==0.0){
            holder.heightShow.text = "  -  "
            holder.weightShow.text = "${data.weight} kg"
        }
        else if (data.weight == 0.0){
            holder.heightShow.text = "${data.height} cm"
            holder.weightShow.text = "  -  "
        }
        else {
            holder.heightShow.text = "${data.height} cm"
            holder.weightShow.text = "${data.weight} kg"
        }

        // `DateUtils` parses the stored date string, and the three formatters below read from the
        // result.
        val date = DateUtils.getDateFromString(data.date)
        // "MMM" gives a short month name in the device's default locale, "dd" gives a two-digit
        // day (5 becomes "05"), and "yyyy" gives the four-digit year.
        var month = SimpleDateFormat("MMM").format(date)
        var day = SimpleDateFormat("dd").format(date)
        var year = SimpleDateFormat("yyyy").format(date)

        Logger.logger("Day :- $day" + " \n Month :- $month"+ " \n Year :- $year")
        // The trailing comma and spaces let the three `TextView`s read together as "Month, dd
        // yyyy".
        holder.txtDay.text = "$month, "
        holder.txtDate.text = "$day "
        holder.txtYear.text = "$year"

    }

    /**
     * Looks up all five `TextView`s once per inflated row, and binding then only sets their text.
     */
    inner class ContentViewHolder(view: View) : RecyclerView.ViewHolder(view){
        val heightShow = view.findViewById<TextView>(com.rennonor.npsdiary.R.id.heightShow)
        val weightShow = view.findViewById<TextView>(com.rennonor.npsdiary.R.id.weightShow)
        val txtDay = view.findViewById<TextView>(R.id.txtDay)
        val txtDate = view.findViewById<TextView>(R.id.txtDate)
        val txtYear = view.findViewById<TextView>(R.id.txtYear)
    }

}
