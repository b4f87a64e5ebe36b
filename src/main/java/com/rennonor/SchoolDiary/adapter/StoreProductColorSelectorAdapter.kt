/*
 * Shows a list of color strings as swatches in a RecyclerView with a single selection. A tap
 * stores the value in selectedValue, records its index in the shared scrollToPosition, rebinds the
 * old and new rows and reports the choice through onSelectionChange with the parent position and
 * attribute id. onBindViewHolder draws each swatch from selectedValue and unavailableValues, so
 * clicks write the state that binding reads.
 */
package com.rennonor.SchoolDiary.adapter

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rennonor.SchoolDiary.R

class StoreProductColorSelectorAdapter(var parentRecyclerViewPosition: Int, var attributeId: Long, var selectedValue: String?, var values: List<String>, var onSelectionChange: (parentRecyclerViewPosition: Int, attributeId: Long, selectedValue: String) -> Unit, var unavailableValues: List<String>?) : RecyclerView.Adapter<StoreProductColorSelectorAdapter.ViewHolder>() {

    companion object {
        /**
         * Kept in the companion object, so one value is shared by every instance of this adapter,
         * and each tap in any of them overwrites it with the tapped index.
         */
        var scrollToPosition = 0
    }

    inner class ViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.customize_kit_product_color, parent, false)) {
        internal val titleText: TextView = itemView.findViewById(R.id.title)!!
        internal val colorLayout: RelativeLayout = itemView.findViewById(R.id.colorLayout)
        internal val enableImage: ImageView = itemView.findViewById(R.id.enableImage)

        init {
            titleText.setOnClickListener {
                // The old selection's index is found before selectedValue is replaced, so that row
                // can be rebound without its highlight; if no value matches, only the tapped row
                // is refreshed.
                val previouslySelectedItem = values.firstOrNull { it == selectedValue }
                val previouslySelectedItemIndex: Int? = if (previouslySelectedItem != null) {
                    values.indexOf(previouslySelectedItem!!)
                } else {
                    null
                }
                selectedValue = values[adapterPosition]
                scrollToPosition = values.indexOf(selectedValue!!)
                if (previouslySelectedItemIndex != null) {
                    notifyItemChanged(previouslySelectedItemIndex!!)
                }
                notifyItemChanged(adapterPosition)
                onSelectionChange(parentRecyclerViewPosition, attributeId, selectedValue!!)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StoreProductColorSelectorAdapter.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return ViewHolder(inflater, parent)
    }

    override fun onBindViewHolder(holder: StoreProductColorSelectorAdapter.ViewHolder, position: Int) {
        val item = values[position]
        // Each value is parsed as a color string, so "#FF0000" paints the swatch red;
        // Color.parseColor throws IllegalArgumentException on text it cannot parse.
        holder.titleText.setBackgroundColor(Color.parseColor(item))
        if (item == selectedValue) {
            holder.colorLayout.setBackgroundResource(R.drawable.product_color_selected_bg)
        } else {
            holder.colorLayout.setBackgroundColor(Color.TRANSPARENT)
        }
        // The enable image is shown only for values in unavailableValues, and a null list hides it
        // on every row.
        holder.enableImage.visibility = if (unavailableValues?.contains(item) == true) View.VISIBLE else View.GONE
    }

    override fun getItemCount(): Int {
        return values.size
    }
}
