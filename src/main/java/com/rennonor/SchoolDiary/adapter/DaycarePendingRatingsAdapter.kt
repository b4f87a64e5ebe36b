/*
 * Lists day-care ratings still waiting on the parent, one row per DaycareRating, each with its
 * date, a rating bar and a view button. The button opens DayCareParentReportActivity for the
 * adapter's child and that rating's day. Each bind attaches a RatingChangeListener built from the
 * holder and the rating. The list and childId come from the caller and are not changed here.
 */
package com.rennonor.SchoolDiary.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rey.material.widget.Button
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.activity.v2.DayCareParentReportActivity
import com.rennonor.SchoolDiary.pojo.DaycareRating
import com.rennonor.SchoolDiary.util.FontUtils

import java.text.SimpleDateFormat
import java.util.Calendar

class DaycarePendingRatingsAdapter(
    val context: Context,
    private val childId: Long,
    val list: java.util.ArrayList<DaycareRating>
) :
    RecyclerView.Adapter<DaycarePendingRatingsAdapter.PendingRatingsViewHolder>() {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): PendingRatingsViewHolder {
        val view: View =
            LayoutInflater.from(context).inflate(R.layout.daycare_pending_rating_adapter, parent, false)
        return PendingRatingsViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: PendingRatingsViewHolder, @SuppressLint("RecyclerView") position: Int) {
        val rating = list[position]
        // The pattern gives a two-digit day and month and a four-digit year separated by hyphens,
        // using the default locale. A new formatter is built on every bind.
        val sdf = SimpleDateFormat("dd-MM-yyyy")
        val formattedDate = sdf.format(rating.timestamp)
        holder.txtDate.text = formattedDate
        FontUtils.setFont(context, holder.txtDate, FontUtils.MYRIADPRO_REGULAR, FontUtils.FONT_SIZE);

        holder.btnView.setOnClickListener {
            val tempDate = Calendar.getInstance()
            // The timestamp is wrapped in a Calendar, which is sent through the Serializable
            // putExtra overload. The !! throws if the rating has no timestamp when the button is
            // tapped.
            tempDate.time = rating.timestamp!!
            val intent = Intent(context, DayCareParentReportActivity::class.java)
            // The same id is stored under both child_id and CHILDID, and flag is set to true.
            intent.putExtra("child_id", childId)
            intent.putExtra("CHILDID", childId)
            intent.putExtra("flag", true)
            intent.putExtra("attendance_date", tempDate)
            context.startActivity(intent)

        }

        // A new listener is set on every bind and replaces the one from the holder's previous
        // item, so rating changes go to the rating now shown.
        holder.ratingBar.setOnRatingBarChangeListener(RatingChangeListener(holder,rating))
    }

    fun getItem(position: Int): DaycareRating {
        return list[position]
    }

    /**
     * The position is used as the id, so ids shift whenever items move.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    inner class PendingRatingsViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {

        var txtDate: TextView
        var ratingBar: RatingBar
        var btnView: Button

        init {
            txtDate = itemView.findViewById(R.id.txtDate) as TextView
            ratingBar = itemView.findViewById(R.id.ratingBar) as RatingBar
            btnView = itemView.findViewById(R.id.btnView) as Button
        }
    }
}
