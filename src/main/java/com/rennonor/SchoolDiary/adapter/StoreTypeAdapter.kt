/*
 * Shows store products in a RecyclerView, one row per StoreProduct with its title, a price label
 * and the first media image. onCreateViewHolder wires a row click that reads the product at the
 * holder's current position and hands it to onItemClick. onBindViewHolder keeps only SKUs whose
 * type is "default" in any letter case. It builds the label from how many such SKUs exist and how
 * many distinct prices they have. Picasso loads the image, and a bundled drawable stands in when
 * there is no media.
 */
package com.rennonor.SchoolDiary.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.pojo.ProductSkus
import com.rennonor.SchoolDiary.pojo.StoreProduct
import com.rennonor.SchoolDiary.util.FontUtils
import com.rennonor.SchoolDiary.util.Logger

class StoreTypeAdapter(val context: Context, var storeProducts: List<StoreProduct>) : RecyclerView.Adapter<StoreTypeAdapter.Holder>() {

    /**
     * Set by the caller; while null, a click still logs the product title but notifies nobody.
     */
    var onItemClick: ((StoreProduct)->Unit)? = null

    /**
     * Looks up the three row views once per inflated layout; the casts throw at construction if
     * the layout lacks any of these ids.
     */
    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var textTitle : TextView? = null
        var textFromPrice : TextView? = null
        var productImage : ImageView? = null

        init {
            textTitle = itemView.findViewById<View>(R.id.textTitle) as TextView
            textFromPrice = itemView.findViewById<View>(R.id.textFromPrice) as TextView
            productImage = itemView.findViewById<View>(R.id.productImage) as ImageView
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.store_type_list_item,null, false)
        val vh = Holder(view)
        view.setOnClickListener {
            // Position is read at click time rather than captured at creation, so it follows
            // moves; -1 means the row is no longer bound to an adapter position.
            if (vh.adapterPosition != -1)
            {
                onItemClick?.invoke(storeProducts[vh.adapterPosition])
                Logger.logger("onItemClick ${storeProducts[vh.adapterPosition].title}")
            }
            else
            {
                Toast.makeText(context, "Invalid", Toast.LENGTH_SHORT).show()
            }

        }
        return vh
    }

    override fun getItemCount(): Int {
        return storeProducts.size
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val storeData = storeProducts [position]
        holder.textTitle?.text = storeData.title

        // Only SKUs typed "default" (compared case-insensitively) feed the price label.
        val skus = ArrayList<ProductSkus>()

        storeData.skus.forEach { productSkus ->
            if(productSkus.type.equals("default",true))
            {
                skus.add(productSkus)
            }
        }

        val allPriceInSkus = ArrayList<Double>()

        var price = ""

        // "From" prefix only when the default SKUs come at more than one price
        if (skus.size > 1)
        {
            // Collects distinct prices, e.g. default SKUs priced 100.0, 100.0 and 150.0 give
            // [100.0, 150.0].
            skus.forEach { skusData ->
                if (!allPriceInSkus.contains(skusData.price.price))
                {
                    allPriceInSkus.add(skusData.price.price)
                }
            }

            // Differing prices yield "From" plus the lowest, e.g. "From ₹100.0"; when every
            // default SKU costs the same, only the plain price is shown.
            if (allPriceInSkus.size > 1)
            {
                price = "From ₹${skus.minBy { it.price.price }?.price?.price}"
            }
            else
            {
                price = "₹${skus.minBy { it.price.price }?.price?.price}"
            }
        }
        else if (skus.size == 1)
        {
            // A single SKU puts one price in the list, so the "From" prefix below cannot apply and
            // the label is just that SKU's price.
            skus.forEach { skusData ->
                if (!allPriceInSkus.contains(skusData.price.price))
                {
                    allPriceInSkus.add(skusData.price.price)
                }
            }

            val fromPrice = skus.firstOrNull()?.price?.price?.toString()


            price = "₹${skus.minBy { it.price.price }?.price?.price}"

            if (allPriceInSkus.size > 1){
                price = "From $price"
            }
        }
        else
        {
            val fromPrice = skus.firstOrNull()?.price?.price?.toString()

            // With no default SKU, the lowest price across every SKU of the product is used,
            // whatever its type.
            price = "₹${storeData.skus.minBy { it.price.price }?.price?.price}"
        }


        holder.textFromPrice?.text = price
        FontUtils.setFont(context, holder.textTitle, FontUtils.MYRIADPRO_SEMIBOLD, FontUtils.FONT_SIZE)
        FontUtils.setFont(context, holder.textFromPrice, FontUtils.MYRIADPRO_REGULAR, FontUtils.FONT_SIZE)

        // Only the first media entry is shown; the placeholder also appears while Picasso loads.
        storeData.media?.let { list ->

            if (list.size > 0)
            {
                Picasso.get().load(list[0].url).placeholder(R.drawable.no_media_store).into(holder.productImage)
            }
            else
            {
                // An explicit reset is needed because a recycled holder may still show the
                // previous row's image.
                holder.productImage?.setImageResource(R.drawable.no_media_store)
            }
        } ?: apply {
            holder.productImage?.setImageResource(R.drawable.no_media_store)
        }

    }
}
