/*
 * Shows fee payments as a list of section headers and fee rows. `payments` mixes Strings, which
 * act as headers, with `Fee` objects, which act as rows. `getItemViewType` decides the type from
 * each element's runtime class, and `onCreateViewHolder` inflates the matching layout.
 * `onBindViewHolder` then fills the view according to which holder class it receives. The order of
 * elements in `payments` sets the order of sections on screen.
 */
package com.rennonor.SchoolDiary.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.pojo.Fee

import java.util.ArrayList

class FeesLoanAdapter(
    var payments: ArrayList<Any>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * View type codes that link `getItemViewType` to `onCreateViewHolder`.
         */
        const val TYPE_HEADER = 1
        const val TYPE_DATA = 2
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
    {
        val inflater = LayoutInflater.from(parent.context)
        val holder: RecyclerView.ViewHolder
        // Any type other than `TYPE_HEADER` gets a fee data row.
        if(viewType == TYPE_HEADER) {
            val view = inflater.inflate(R.layout.fees_header_view_holder, parent, false)
            holder = FeeHeaderViewHolder(view)

        }else {
            val view = inflater.inflate(R.layout.fees_data_view_holder, parent, false)
            holder = FeeDataViewHolder(view)

        }
        return holder
    }

    override fun getItemViewType(position: Int): Int {
        // For ["Term 1", fee, fee, "Term 2", fee], this gives types 1, 2, 2, 1, 2.
        return if(payments[position] is String)
            TYPE_HEADER
        else
            TYPE_DATA
    }
    override fun getItemCount(): Int {
        return payments.size
    }

    /**
     * Setup view elements
     *
     * Bind
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is FeeHeaderViewHolder) {
            // An empty or null header hides its text, but the header row itself still takes a
            // position.
            if(payments[position] == null || payments[position].equals("")) {
                holder.headerText.visibility = View.GONE
            } else{
                holder.headerText.visibility = View.VISIBLE
                holder.headerText.text = payments[position].toString()
            }
            //headers
            if (position != 0) // Not first
                // Every header after position 0 shows its divider, which separates it from the
                // rows above it.
                holder.divider.visibility = View.VISIBLE
        } else if(holder is FeeDataViewHolder){
            //data rows
            val fee = payments[position] as Fee?
            if(fee == null || fee.equals("")) {
                // Both fields are hidden when there is no fee at this position.
                holder.feeType.visibility = View.GONE
                holder.feeAmount.visibility = View.GONE
            } else{
                holder.feeType.text = fee.type
                // The concatenation turns `amount` into text whatever its numeric type.
                holder.feeAmount.text = "" + fee.amount
            }
        }
    }

    inner class FeeHeaderViewHolder(var view: View): RecyclerView.ViewHolder(view) {
        var headerText = view.findViewById<TextView>(R.id.headerTextView)
        var divider = view.findViewById<View>(R.id.divider)
    }

    inner class FeeDataViewHolder(var view: View): RecyclerView.ViewHolder(view) {
        var feeType = view.findViewById<TextView>(R.id.feeType)
        var feeAmount = view.findViewById<TextView>(R.id.feeAmount)
    }
}
