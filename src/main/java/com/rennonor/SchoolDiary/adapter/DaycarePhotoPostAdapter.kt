/*
 * Shows header names as rows marked with a plus or a check and keeps the chosen names in
 * selectedHeaders. A tap toggles the row's text in that list and switches its mark.
 * onBindViewHolder sets the mark from the same list, so marks stay correct as holders are
 * recycled.
 */
package com.rennonor.SchoolDiary.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rennonor.SchoolDiary.R

import java.util.ArrayList

class DaycarePhotoPostAdapter(private val context: Context, private val headerList: ArrayList<String>) :
    RecyclerView.Adapter<DaycarePhotoPostAdapter.Holder>() {

    /**
     * Selection is stored by header text in tap order; duplicate names in headerList share one
     * entry.
     */
    val selectedHeaders = ArrayList<String>()

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.daycare_photo_post_adapter, null, false)
        val holder = Holder(view)
        // Reads the name from the holder at tap time, so the listener follows whichever item the
        // holder currently shows.
        holder.relativeLayout.setOnClickListener {
            val text = holder.textHeaderName.text.toString()
            if (selectedHeaders.contains(text)) {
                holder.textUnicode.text = "\u002B"
                selectedHeaders.remove(text)
            } else {
                holder.textUnicode.text = "\u2713"
                selectedHeaders.add(text)
            }
        }
        return holder
    }

    override fun getItemCount(): Int {
        return headerList.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val text = headerList[position]
        holder.textHeaderName.text = text
        holder.textUnicode.text = if (selectedHeaders.contains(text)) "\u2713" else "\u002B"
    }

    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var textHeaderName: TextView
        var textUnicode: TextView
        var relativeLayout: RelativeLayout

        init {
            textHeaderName = itemView.findViewById(R.id.txtHeaderName)
            textUnicode = itemView.findViewById(R.id.textUnicode)
            relativeLayout = itemView.findViewById(R.id.relativeLayout)
        }
    }
}
