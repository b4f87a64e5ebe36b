/*
 * Binds a fixed list of CountryCode items to rows showing name, dial code and a flag image loaded
 * by Glide. Row taps are reported through the optional onCountryClick callback.
 */
package com.rennonor.SchoolDiary.activity.v2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.pojo.CountryCode

class CountriesAdapter(private val myDataset: List<CountryCode>) :
    RecyclerView.Adapter<CountriesAdapter.MyViewHolder>() {
    var onCountryClick: ((country: CountryCode) -> Unit)? = null

    class MyViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val countryName = view.findViewById<TextView>(com.rennonor.npsdiary.R.id.countryName)
        val countryCode = view.findViewById<TextView>(com.rennonor.npsdiary.R.id.countryCode)
        val countryFlag = view.findViewById<ImageView>(com.rennonor.npsdiary.R.id.countryFlag)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.countries_item, parent, false)

        // The listener is attached once per holder and reads adapterPosition at tap time, so a
        // recycled holder reports the item it currently shows. With no callback set, taps do
        // nothing.
        return MyViewHolder(view).apply {
            this.view.setOnClickListener {
                onCountryClick?.invoke(myDataset[adapterPosition])
            }
        }
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val country = myDataset[position]
        holder.countryName.text = country.name
        holder.countryCode.text = country.displayDialCode
        // The country code must be non-null, since !! throws otherwise. It is lowercased into the
        // flag image path.
        Glide.with(holder.countryFlag.context)
            .load("https://www.countryflags.io/${country.code!!.toLowerCase()}/flat/64.png")
            .into(holder.countryFlag)
    }

    override fun getItemCount() = myDataset.size
}
