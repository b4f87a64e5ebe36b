/*
 * Footer row that shows a load-more text and reports a tap on it to ChannelAdapterListener with
 * the footer's adapter position.
 */
package com.rennonor.SchoolDiary.adapter.channelmessages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rennonor.SchoolDiary.R

class LoadMoreViewHolder(view: View): RecyclerView.ViewHolder(view){

    val listFooterText = view.findViewById<TextView>(R.id.loadmore)


    companion object {
        // The click handler is attached only here, so a LoadMoreViewHolder built directly with its
        // constructor does not respond to taps.
        fun create (parent: ViewGroup, adapterListener: ChannelAdapterListener): LoadMoreViewHolder {
            val view: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.my_wall_list_item_loadmore, parent, false)


            val loadMoreViewHolder =  LoadMoreViewHolder(view).apply {
                listFooterText.setOnClickListener {
                    // adapterPosition is read at tap time, so it gives the footer's current
                    // position even after rows were added above it.
                    adapterListener.onLoadMoreClick(adapterPosition)
                }
            }

            return loadMoreViewHolder
        }

    }



}
