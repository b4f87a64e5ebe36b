/*
 * Shows virtual classrooms as rows with a name and a colored background, and reports taps as the
 * classroom's channelId through onClassroomClick. The adapter keeps one backing list, dataSource,
 * that both binding and clicks read. updateData changes that list in place and tells RecyclerView
 * which rows changed. DiffCallback matches rows by channelId and redraws a row only when its name
 * differs.
 */
package com.rennonor.SchoolDiary.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.services.models.VirtualClassroomResponse

/**
 * dataSource is changed in place by updateData, so the list object passed in here is the one that
 * gets cleared and refilled.
 */
class VirtualClassroomsRecyclerViewAdapter(private var dataSource: ArrayList<VirtualClassroomResponse>) : RecyclerView.Adapter<VirtualClassroomsRecyclerViewAdapter.ViewHolder>() {

    /**
     * Gets the channelId of the tapped row; while it is null, taps do nothing.
     */
    var onClassroomClick: ((channelId: Long) -> Unit)? = null

    /**
     * The diff is worked out before clear(), because DiffCallback reads dataSource itself as the
     * old list; after clearing, the old contents would be gone.
     */
    fun updateData(newData: ArrayList<VirtualClassroomResponse>) {
        val diffCallback = DiffCallback(dataSource, newData)
        val diffResult = DiffUtil.calculateDiff(diffCallback)
        dataSource.clear()
        dataSource.addAll(newData)
        diffResult.dispatchUpdatesTo(this)
    }

    /**
     * The order is shuffled once per adapter, so row colors can differ between adapters but stay
     * the same across rebinds.
     */
    val colors = arrayListOf("#2196f3", "#ab003c", "#b28704", "#009688", "#2c387e")

    init {
        colors.shuffle()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.cams_adapter_item, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.title.text = dataSource[position].name
        // Colors cycle by position: with 5 colors, position 7 uses index 7 % 5 = 2.
        holder.camBackColor.setBackgroundColor(Color.parseColor(colors[position % colors.size]))
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val title: TextView = itemView.findViewById(R.id.camTitle)
        val imageView: ImageView = itemView.findViewById(R.id.camImage)
        val camBackColor: View = itemView.findViewById(R.id.camBackColor)
        init {
            itemView.setOnClickListener(this)
            imageView.post(object : Runnable {
                override fun run() {
                }
            })
        }

        override fun onClick(view: View) {
            onClassroomClick?.invoke(dataSource[adapterPosition].channelId)
        }

    }

    inner class DiffCallback(private val oldList: ArrayList<VirtualClassroomResponse>, private val newList: ArrayList<VirtualClassroomResponse>) : DiffUtil.Callback() {
        override fun getOldListSize(): Int {
            return oldList.size
        }

        override fun getNewListSize(): Int {
            return newList.size
        }

        /**
         * Rows are the same item when channelId matches, even if other fields changed.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition].channelId == newList[newItemPosition].channelId
        }

        /**
         * Only the name is compared, so a change in any other field does not redraw the row.
         */
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
            return oldList[oldItemPosition].name == newList[newItemPosition].name
        }
    }
}
