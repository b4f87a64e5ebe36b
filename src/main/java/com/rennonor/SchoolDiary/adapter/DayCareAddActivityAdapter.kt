/*
 * Shows day-care activities as tappable rows and keeps a list of the labels the user has switched
 * on. A tap flips the row's activated state and adds or removes its text in selectedActivities.
 * Binding reads that list back, so a recycled row shows the state of the item it now displays.
 * Selection is keyed by the displayed value, so items with equal values toggle together.
 */
package com.rennonor.SchoolDiary.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.models.DayCareActivityModel

import java.util.ArrayList

class DayCareAddActivityAdapter(private val context: Context, val activitiesSource: ArrayList<DayCareActivityModel>) :
    RecyclerView.Adapter<DayCareAddActivityAdapter.ActivitiesVieHolder>() {
    /**
     * Holds the value strings of the chosen rows in the order they were picked; callers read it to
     * get the selection.
     */
    val selectedActivities = ArrayList<String>()

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): DayCareAddActivityAdapter.ActivitiesVieHolder {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.daycare_add_activity_adapter, null)
        val holder = ActivitiesVieHolder(view)
        // The listener reads the row text at tap time rather than a captured position, so it stays
        // correct after the row is rebound to another item.
        holder.relativeLayout.setOnClickListener {
            val text = holder.textActivities.text.toString()
            if (selectedActivities.contains(text)) {
                it.isActivated = false
                selectedActivities.remove(text)
            } else {
                it.isActivated = true
                selectedActivities.add(text)
            }
        }
        return ActivitiesVieHolder(view)
    }


    override fun getItemCount(): Int {
        return activitiesSource.size
    }

    override fun onBindViewHolder(holder: DayCareAddActivityAdapter.ActivitiesVieHolder, position: Int) {
        val model = activitiesSource[position]
        holder.textActivities.text = model.value
        // Recycled rows must reflect the selection of the item they now show
        holder.relativeLayout.isActivated = selectedActivities.contains(holder.textActivities.text.toString())

    }

    inner class ActivitiesVieHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imgView: ImageView
        var textActivities: TextView
        var relativeLayout: RelativeLayout

        init {
            imgView = itemView.findViewById(R.id.img)
            textActivities = itemView.findViewById(R.id.txtHeaderName)
            relativeLayout = itemView.findViewById(R.id.relativeLayout)
        }
    }
}
