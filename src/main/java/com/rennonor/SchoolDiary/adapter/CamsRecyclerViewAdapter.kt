/*
 * Shows a list of camera entries, each a title and link pair, and passes the link of a tapped row
 * to onCamClick. updateLinks replaces the data in place and lets DiffUtil dispatch only the rows
 * that changed, matching rows by title and comparing them by link. Row backgrounds cycle through a
 * colour palette that is shuffled once per adapter.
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
import java.util.Collections
import kotlin.Pair
import kotlin.Unit

class CamsRecyclerViewAdapter(private var dataSource: ArrayList<Pair<String, String>>) :
    RecyclerView.Adapter<CamsRecyclerViewAdapter.ViewHolder>() {

    var onCamClick: ((String) -> Unit)? = null

    /**
     * There are five hex colours, and onBindViewHolder indexes them modulo 5, so this list must
     * keep exactly five entries.
     */
    val colors = arrayListOf("#2196f3", "#ab003c", "#b28704", "#009688", "#2c387e")

    init {
        // The palette is shuffled once per adapter instance, so colour order can differ between
        // instances but stays fixed while this adapter lives.
        Collections.shuffle(colors)
    }

    fun updateLinks(links: ArrayList<Pair<String, String>>) {
        // The callback holds dataSource itself as its oldList, so the diff has to be computed
        // before that list is cleared and refilled below.
        val diffResult = DiffUtil.calculateDiff(CamsDiffCallback(dataSource, links))
        dataSource.clear()
        dataSource.addAll(links)
        diffResult.dispatchUpdatesTo(this)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CamsRecyclerViewAdapter.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.cams_adapter_item, parent, false))
    }

    override fun getItemCount(): Int {
        return dataSource.size
    }

    override fun onBindViewHolder(holder: CamsRecyclerViewAdapter.ViewHolder, position: Int) {
        holder.title?.text = dataSource[position].first
        // position % 5 cycles through the palette; for example, position 7 uses colors[2].
        holder.camBackColor?.setBackgroundColor(Color.parseColor(colors[position % 5]))
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
        val title: TextView = itemView.findViewById(R.id.camTitle)
        val imageView: ImageView = itemView.findViewById(R.id.camImage)
        val camBackColor: View = itemView.findViewById(R.id.camBackColor)

        init {
            itemView.setOnClickListener(this)
            imageView.post {

                val height = imageView.height
            }
        }

        override fun onClick(view: View) {
            // adapterPosition is read at click time, so the link matches the row's current place
            // even after diff updates moved it.
            onCamClick?.invoke(dataSource[adapterPosition].second)
        }
    }

    inner class CamsDiffCallback(
        private val oldList: ArrayList<Pair<String, String>>,
        private val newList: ArrayList<Pair<String, String>>
    ) : DiffUtil.Callback() {
        override fun getOldListSize(): Int = oldList.size

        override fun getNewListSize(): Int = newList.size

        /**
         * Rows count as the same item when their titles match; a changed link then marks the
         * contents as different, and that row is rebound.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            oldList[oldItemPosition].first == newList[newItemPosition].first

        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
            oldList[oldItemPosition].second == newList[newItemPosition].second

        /**
         * The default payload is null, so each changed row gets a full rebind.
         */
        override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? =
            super.getChangePayload(oldItemPosition, newItemPosition)
    }
}
