/*
 * Shows store vendors in a RecyclerView, where each row is either one full-width image or a name
 * with a small logo. onCreateViewHolder inflates a row and attaches a single click listener that
 * looks up the vendor at the holder's current position and passes it to onItemClick.
 * onBindViewHolder picks the row style from whether fullBleedImageUrl is blank, and Picasso loads
 * the images asynchronously. vendorList is read on every bind and click, so changes to it appear
 * only after the adapter is notified.
 */
package com.rennonor.SchoolDiary.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.pojo.StoreVendor
import com.rennonor.SchoolDiary.util.Logger

class VendorListAdapter(var vendorList : ArrayList<StoreVendor>) : RecyclerView.Adapter<VendorListAdapter.Holder>(){


    /**
     * Set by the owner; while it is null a click is only logged.
     */
    var onItemClick : ((StoreVendor) ->Unit )?=null
    /**
     * Looks up the row's views once per inflated row, so binding does not search the view tree
     * again.
     */
    inner  class Holder(v : View) : RecyclerView.ViewHolder(v) {
        var vendorName:TextView=v.findViewById(R.id.vendorName)
        var itemImage:ImageView=v.findViewById(R.id.itemImage)
        var fullBleedImageView: ImageView = v.findViewById(R.id.fullBleedImageView)
        var parentLayout:RelativeLayout=v.findViewById(R.id.parentLayout)
        var vendorLayout: LinearLayout = v.findViewById(R.id.vendorLayout)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val holder: Holder
        val v = LayoutInflater.from(parent.context).inflate(R.layout.vendor_list_item, null, false)
             holder=Holder(v)


        // The listener is attached once per holder rather than on each bind, so it reads the
        // position at click time and follows the row after rebinding or moves.
        holder.parentLayout.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                // During removal or layout changes the position can be NO_POSITION (-1), which
                // would otherwise index vendorList out of range.
                if (holder.adapterPosition == RecyclerView.NO_POSITION) return
                vendorList[holder.adapterPosition].id

                Logger.logger("onItemClick "+vendorList[holder.adapterPosition].name)
                onItemClick?.invoke(vendorList[holder.adapterPosition])
            }
        })

    return holder
    }

    override fun getItemCount(): Int {
        return vendorList.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int){
        // isNullOrBlank treats null, "" and whitespace such as "  " alike, so all of these take
        // the name-and-logo branch.
        if(vendorList[position].fullBleedImageUrl.isNullOrBlank()){
            // Visibility is set in both branches because a recycled holder may still show the
            // other style from its previous vendor.
            holder.parentLayout.visibility = View.VISIBLE
            holder.fullBleedImageView.visibility = View.GONE
            holder.vendorLayout.visibility = View.VISIBLE
            holder.vendorName?.text = vendorList[position].name
            if (vendorList[position].imageUrl.isNullOrBlank()){
                // With no logo URL the fixed drawable also replaces any image left over from the
                // row's previous use.
                holder.itemImage?.setImageResource(R.drawable.shopping)
            } else
                Picasso.get().load(vendorList[position].imageUrl).placeholder(R.drawable.shopping)
                        .into(holder.itemImage)
        }else {
            // Hides the name and logo block so only the full-width image shows.
            holder.fullBleedImageView.visibility = View.VISIBLE
            holder.vendorLayout.visibility = View.GONE
            Picasso.get().load(vendorList[position].fullBleedImageUrl).into(holder.fullBleedImageView)
        }
    }
}
