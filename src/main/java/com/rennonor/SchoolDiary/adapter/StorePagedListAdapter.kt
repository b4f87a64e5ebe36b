/*
 * Adapts a paged list of store products into RecyclerView rows and adds one footer row after the
 * loaded products whenever at least one product is present. getItemCount reserves the footer slot,
 * and getItemViewType maps any position past the paged count to the footer type.
 * onCreateViewHolder and onBindViewHolder then branch on that type. Product rows show the title, a
 * rupee price label built from the product's SKUs and an image loaded with Picasso. Taps on a
 * product row are passed to onItemClick along with the product at the tapped position.
 */
package com.rennonor.SchoolDiary.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.pojo.ProductSkus
import com.rennonor.SchoolDiary.pojo.StoreProduct
import com.rennonor.SchoolDiary.util.Logger

class StorePagedListAdapter :
        PagedListAdapter<StoreProduct, RecyclerView.ViewHolder>(StoreProductDiffCallback) {

    /**
     * View-type codes returned by getItemViewType; onCreateViewHolder throws for any other value.
     */
    private val DATA_VIEW_TYPE = 1
    private val FOOTER_VIEW_TYPE = 2
    /**
     * Optional tap callback; when it is null, taps are only logged.
     */
    var onItemClick: ((StoreProduct) -> Unit)? = null

    companion object {
        /**
         * Paging uses this to diff lists: two rows are the same item when their ids match, and a
         * row is rebound only when the two products are unequal under ==.
         */
        val StoreProductDiffCallback = object : DiffUtil.ItemCallback<StoreProduct>() {
            override fun areItemsTheSame(oldItem: StoreProduct, newItem: StoreProduct): Boolean {
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: StoreProduct, newItem: StoreProduct): Boolean {
                return oldItem == newItem
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        if (viewType == DATA_VIEW_TYPE) {
            val inflater = LayoutInflater.from(parent.context)
            val view: View = inflater.inflate(R.layout.store_type_list_item, null, false)
            val viewHolder = Holder(view)

            viewHolder.itemView.setOnClickListener(View.OnClickListener {
                // adapterPosition is NO_POSITION while the row is being removed or the data is
                // changing, so a click at that moment is ignored.
                if (viewHolder.adapterPosition != RecyclerView.NO_POSITION) {
                    if (onItemClick != null) {
                        onItemClick?.invoke(getItem(viewHolder.adapterPosition)!!)
                    }
                    Logger.logger("onItemClick ${getItem(viewHolder.adapterPosition)?.title}")
                }
            })
            return viewHolder
        } else if (viewType == FOOTER_VIEW_TYPE) {
            val view: View = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_list_footer, parent, false)
            return ListFooterViewHolder(view)
        } else {
            throw Exception("Unsupported view type")
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Positions below the paged item count are products, and the single position after them is
        // the footer; with 20 products, positions 0 to 19 are data and 20 is the footer.
        return if (position < super.getItemCount()) DATA_VIEW_TYPE else FOOTER_VIEW_TYPE
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == DATA_VIEW_TYPE) {
            val holder = holder as Holder
            val product: StoreProduct? = getItem(position)
            if (product != null) {
                holder.textTitle?.text = product.title
                val filteredSkus: MutableList<ProductSkus> = mutableListOf()
                for(data in product.skus) {
                    // Only SKUs whose type equals "default", ignoring case, feed the price label.
                    if(data.type.equals("default", true)) {
                        filteredSkus.add(data)
                    }
                }
                // Label shows the lowest price, prefixed with "From" when the default SKUs differ in price
                var prices: ArrayList<Double> = ArrayList()
                val price = if (filteredSkus.size > 1) {
                    for(data in filteredSkus) {
                        // Distinct prices are collected so that "From" is added only when at least
                        // two differ; default SKUs priced 100.0, 100.0 and 150.0 give prices
                        // [100.0, 150.0] and the label "From ₹100.0".
                        if (!prices.contains(data.price.price)) {
                            prices.add(data.price.price)
                        }
                    }
                    if (prices.size > 1) {
                        "From \u20B9${filteredSkus.minByOrNull { it.price.price }?.price?.price.toString()}"
                    } else {
                        "\u20B9${filteredSkus.minByOrNull { it.price.price }?.price?.price.toString()}"
                    }
                } else if (filteredSkus.size == 1) {
                    for(data in filteredSkus) {
                        if (!prices.contains(data.price.price)) {
                            prices.add(data.price.price)
                        }
                    }
                    filteredSkus.firstOrNull()?.price?.price.toString()
                    // A single default SKU puts exactly one price in the list, so this branch
                    // always yields the plain label.
                    if (prices.size > 1) {
                        "From \u20B9${filteredSkus.minByOrNull { it.price.price }?.price?.price.toString()}"
                    } else {
                        "\u20B9${filteredSkus.minByOrNull { it.price.price }?.price?.price.toString()}"
                    }

                } else {
                    // With no default SKUs, the lowest price across all of the product's SKUs is
                    // shown instead.
                    filteredSkus.firstOrNull()?.price?.price.toString()
                    "\u20B9${product.skus.minByOrNull { it.price.price }?.price?.price.toString()}"
                }
                holder.textFromPrice?.text = price
                Logger.logger("textFromPrice ${price}")
                // A zero price formats as "₹0.0" or "From ₹0.0", and then the label is hidden
                // rather than shown.
                if (price.equals("\u20B90.0", true) || price.equals("From \u20B90.0", true)) {
                    holder.textFromPrice?.visibility = View.GONE
                } else {
                    holder.textFromPrice?.visibility = View.VISIBLE
                }
                // The first media entry flagged as cover is preferred, and otherwise the first
                // entry is used; the placeholder shows while Picasso loads the image.
                if (product.media != null && product.media.size > 0) {
                    val filteredMedia = product.media.firstOrNull {
                        it.isCover == true
                    }
                    if (filteredMedia != null) {

                        Picasso.get()
                                .load(filteredMedia.url)
                                .placeholder(R.drawable.product_placeholder)
                                .into(holder.productImage)
                    } else {
                        Picasso.get()
                                .load(product.media[0].url)
                                .placeholder(R.drawable.product_placeholder)
                                .into(holder.productImage)

                    }
                } else {
                    // Products with null or empty media show a fixed drawable instead of a loaded
                    // image.
                    holder.productImage?.setImageResource(R.drawable.no_media_store)
                }
            }

        } else {
            // The footer row has nothing to bind.
            val holder = holder as ListFooterViewHolder
        }
    }


    override fun getItemCount(): Int {
        // The footer is counted only when hasFooter is true, so an empty list yields zero rows
        // rather than a lone footer.
        return super.getItemCount() + if (hasFooter()) 1 else 0
    }

    private fun hasFooter(): Boolean {
        return super.getItemCount() != 0
    }

    override fun getItem(position: Int): StoreProduct? {
        return super.getItem(position)
    }

    /**
     * Holds the footer's error text and progress bar, looked up once when the holder is created.
     */
    inner class ListFooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var txtError: TextView? = null
        var progressBar: ProgressBar? = null

        init {
            txtError = itemView.findViewById<View>(R.id.txtError) as TextView
            progressBar = itemView.findViewById<View>(com.rennonor.npsdiary.R.id.progressBar) as ProgressBar
        }
    }

    /**
     * Caches the title, price and image views of a product row, so binding avoids repeated view
     * lookups.
     */
    inner class Holder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var textTitle: TextView? = null
        var textFromPrice: TextView? = null
        var productImage: ImageView? = null

        init {
            textTitle = itemView.findViewById<View>(R.id.textTitle) as TextView
            textFromPrice = itemView.findViewById<View>(R.id.textFromPrice) as TextView
            productImage = itemView.findViewById<View>(R.id.productImage) as ImageView
        }
    }


}
