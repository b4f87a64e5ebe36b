/*
 * Shows immunizations as expandable cards, coloured by status, with the schedule date split into
 * month name, day and year. A tap on a card's title toggles its details. The shared isTab flag
 * records that toggle. loadListForCurrentMonth or loadImmunizationByNotification pick
 * startPosition and scroll the layout manager there. While isNotification is set, the next bind of
 * that position also toggles that card, and only once. Every position is its own view type, so a
 * holder is only ever reused for the same position.
 */
package com.rennonor.SchoolDiary.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.services.models.ImmunizationResponse
import com.rennonor.SchoolDiary.util.Logger

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

/**
 * currentMonth is compared with Calendar.MONTH, so it must be zero-based, where January is 0.
 * isNotification is cleared after its first use in onBindViewHolder.
 */
class VaccinationListAdapter(
    private val context: Context,
    private val vaccinationList: ArrayList<ImmunizationResponse>,
    val layoutManager: LinearLayoutManager,
    private var currentMonth: Int,
    private var currentYear: Int,
    private var isNotification: Boolean


) : RecyclerView.Adapter<VaccinationListAdapter.Holder>() {
    /**
     * One expand flag is shared by all rows, not kept per row. A tap on a title opens or closes that
     * card by its own visibility, and records the result here.
     */
    private var isTab = false
    /**
     * The row to scroll to. It is set by the two load methods and read by onBindViewHolder for the
     * notification toggle. It keeps its last value when a load method finds no match.
     */
    private var startPosition = 0


    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): Holder {
        val view =
            LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.vaccination_list_adapter, null, false)
        val holder = Holder(view)
        // The toggle goes by the container's current visibility, not by isTab, so each card opens
        // or closes on its own.
        holder.titleView.setOnClickListener {
            if (holder.container.visibility != View.VISIBLE) {
                holder.container.visibility = View.VISIBLE
                holder.arrowImg.setImageResource(R.drawable.up_arrow_gray)
                isTab = true
            } else {
                holder.container.visibility = View.GONE
                holder.arrowImg.setImageResource(R.drawable.down_arrow_gray)
                isTab = false
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Gives the month abbreviation in the default locale, the day of month and the year, all
        // taken from scheduleDate.
        if (vaccinationList.size > 0) {
            val calender = vaccinationList[position].scheduleDate
            val cal = Calendar.getInstance()
            cal.time = calender

            val monthName = SimpleDateFormat("MMM")
            val day = monthName.format(calender)
            val date = cal.get(Calendar.DAY_OF_MONTH)
            val year = cal.get(Calendar.YEAR)

            // Status is matched without regard to case. Any other value leaves the status text and
            // background untouched.
            if (vaccinationList[position].immunizationStatus.equals("pending", true)) {
                holder.relativeLayout.setBackgroundResource(R.drawable.orange_round_border)
                holder.status.text = "Pending"
                holder.status.setTextColor(Color.parseColor("#f69c55"))
            } else if (vaccinationList[position].immunizationStatus.equals("notRequired", true)) {
                holder.relativeLayout.setBackgroundResource(R.drawable.brown_round_border)
                holder.status.text = context.resources.getString(R.string.notRequired)
                holder.status.setTextColor(Color.parseColor("#8D6E63"))
            } else if (vaccinationList[position].immunizationStatus.equals("done", true)) {
                holder.relativeLayout.setBackgroundResource(R.drawable.green_round_border)
                holder.status.text = context.resources.getString(R.string.done)
                holder.status.setTextColor(Color.parseColor("#5fba7d"))
            }

            holder.vaccinationName.text = vaccinationList[position].vaccinationName
            holder.description.text = vaccinationList[position].description
            holder.vacciManufacturer.text = vaccinationList[position].vaccinationManufacturer
            holder.dosage.text = vaccinationList[position].dosage
            holder.unit.text = vaccinationList[position].unit
            holder.txtDay.text = day
            holder.txtDate.text = date.toString()
            holder.remark.text = vaccinationList[position].remarks


            holder.txtYear.text = year.toString() + ""

            // Runs only for the row at startPosition and only once. If isTab was false, for
            // example when no title has been opened, the card expands. If the last tap opened a
            // card, this row collapses instead.
            if (isNotification) {
                if (startPosition == position) {
                    if (!isTab) {
                        holder.container.visibility = View.VISIBLE
                        holder.arrowImg.setImageResource(R.drawable.up_arrow_gray)
                        isTab = true
                    } else if (isTab) {
                        holder.container.visibility = View.GONE
                        holder.arrowImg.setImageResource(R.drawable.down_arrow_gray)
                        isTab = false
                    }
                    isNotification = false
                }
            }

        }
    }

    override fun getItemCount(): Int = vaccinationList.size

    fun getItem(position: Int): ImmunizationResponse {
        return vaccinationList[position]
    }

    fun loadListForCurrentMonth() {
        //Scroll to matched month or lower than that
        var matched = false
        // Walks the list in order, so it assumes entries are sorted by date. Past entries keep
        // moving startPosition forward. The first entry in the current month, or in a later month
        // of the current year, sets startPosition and stops the search. Example: months 0, 2 and 5
        // of the current year with currentMonth 4 give 0, then 1, then index 2 with the search
        // stopped. Entries in later years match no branch.
        for (it in vaccinationList) {
            if (!matched) {
                val calender: Date = it.scheduleDate
                val cal = Calendar.getInstance()
                cal.time = calender
                val calMonth = cal.get(Calendar.MONTH)
                val year = cal.get(Calendar.YEAR)
                Logger.logger("*** " + "$calMonth " + " " + "$year " + "$currentMonth " + "$currentYear ")
                when {
                    year == currentYear -> {
                        if (calMonth == currentMonth) {
                            startPosition = vaccinationList.indexOf(it)
                            matched = true
                        } else if (calMonth < currentMonth) {
                            startPosition = vaccinationList.indexOf(it)
                        } else if (calMonth > currentMonth) {
                            startPosition = vaccinationList.indexOf(it)
                            matched = true
                        }
                    }
                    year < currentYear -> {
                        startPosition = vaccinationList.indexOf(it)
                    }
                }
            }
        }

        // The chosen row is placed at the top of the view with no offset.
        layoutManager.scrollToPositionWithOffset(startPosition, 0)
        Logger.logger("it.scheduleDate.year*** " + "$currentMonth " + "$currentYear " + "$startPosition")
    }

    fun loadImmunizationByNotification(immunizationId:Long){
        // If more than one entry has the id, the last one wins. If none has it, the scroll goes to
        // the previous startPosition.
        for (it in vaccinationList){
            if(it.immunizationId==immunizationId){
                startPosition = vaccinationList.indexOf(it)
            }
        }
        layoutManager.scrollToPositionWithOffset(startPosition, 0)

    }


    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var vaccinationName: TextView = itemView.findViewById(R.id.vaccinationName)
        var description: TextView = itemView.findViewById(R.id.description)
        var vacciManufacturer: TextView = itemView.findViewById(R.id.vacciManufacturer)
        var dosage: TextView = itemView.findViewById(R.id.dosage)
        var unit: TextView = itemView.findViewById(R.id.unit)
        var remark: TextView = itemView.findViewById(R.id.remark)
        var status: TextView = itemView.findViewById(R.id.status)
        var txtDate: TextView = itemView.findViewById(R.id.txtDate)
        var txtDay: TextView = itemView.findViewById(R.id.txtDay)
        var txtYear: TextView = itemView.findViewById(R.id.txtYear)
        var container: RelativeLayout = itemView.findViewById(R.id.container)
        var titleView: RelativeLayout = itemView.findViewById(R.id.titleView)
        var arrowImg: ImageView = itemView.findViewById(R.id.arrowImg)
        var relativeLayout: RelativeLayout = itemView.findViewById(R.id.layout1)
    }

    /**
     * Ids are positions, so they change whenever rows move.
     */
    override fun getItemId(position: Int): Long = position.toLong()
    /**
     * Each position gets its own view-type pool, which stops expanded states from passing to other
     * rows through recycling.
     */
    override fun getItemViewType(position: Int): Int = position
}
