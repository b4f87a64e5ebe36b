/*
 * Fills the product layout, then keeps selectedValues as the one state behind the SKU shown. Setup
 * seeds that map from a starting SKU and builds up to two selectors that write into it. Each
 * change calls showSelectedSku, which finds the first non-dummy SKU matching every choice and
 * updates the price, stock text, quantity and button. Adding to the cart sends the new total
 * quantity; on success the whole server cart is fetched, written to the local database, and then
 * the badge is refreshed. rootView must be inflated before any helper runs.
 */
package com.rennonor.SchoolDiary.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rey.material.widget.ProgressView
import com.squareup.picasso.Picasso
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.activity.StoreZeroCostApiLoadingActivity
import com.rennonor.SchoolDiary.activity.store.FullViewProductImageActivity
import com.rennonor.SchoolDiary.activity.v3.StoreProductDetailsActivity
import com.rennonor.SchoolDiary.adapter.StoreProductColorSelectorAdapter
import com.rennonor.SchoolDiary.adapter.StoreProductSizeSelectorAdapter
import com.rennonor.SchoolDiary.async.StoreTask
import com.rennonor.SchoolDiary.async.TaskExecutor
import com.rennonor.SchoolDiary.datalayer.StoreQueries
import com.rennonor.SchoolDiary.listener.CustomListener
import com.rennonor.SchoolDiary.pojo.CartAdd
import com.rennonor.SchoolDiary.pojo.Child
import com.rennonor.SchoolDiary.pojo.ProductSkus
import com.rennonor.SchoolDiary.pojo.StoreProduct
import com.rennonor.SchoolDiary.services.models.ZeroCostProductCheckoutRequest
import com.rennonor.SchoolDiary.util.IOUtils

/**
 * The body of the product details screen: images, price, size and colour choice, quantity and
 * add to cart. A free SKU is ordered through the zero-cost checkout instead of the cart.
 */
class StoreFragment(
    private val storeActivity: StoreProductDetailsActivity,
    private val storeProduct: StoreProduct,
    private val child: Child?,
    private val cartBadge: TextView?,
    private val vendorId: Long
) : Fragment() {

    /**
     * Read once when the fragment is created and used for the cart requests and price formatting.
     */
    private val loggedInUserId = AppRennonor.getLoggedInUserId()
    // The value picked per attribute id; a SKU is chosen when its attributes match all of them.
    private val selectedValues = HashMap<Long, String>()
    /**
     * Starts at 1 and is kept between 1 and the stock of the chosen SKU.
     */
    private var quantity = 1
    private lateinit var rootView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootView = inflater.inflate(R.layout.fragment_store, container, false)
        rootView.findViewById<TextView>(R.id.productTitle).text = storeProduct.title
        rootView.findViewById<TextView>(R.id.productDescription).text = storeProduct.description
        val image = rootView.findViewById<ImageView>(R.id.productImage)
        // Shows the image flagged as cover, or else the first image; tapping it opens all images.
        val cover = storeProduct.media?.firstOrNull { it.isCover == true } ?: storeProduct.media?.firstOrNull()
        if (cover != null) {
            Picasso.get().load(cover.url).placeholder(R.drawable.product_placeholder).into(image)
            image.setOnClickListener { showImages() }
        } else {
            image.setImageResource(R.drawable.no_media_store)
        }
        // The first SKU of type "default" gives the starting choice of every attribute.
        val startSku = storeProduct.skus.firstOrNull { it.type.equals("default", true) } ?: storeProduct.skus.firstOrNull()
        // With no SKUs, or a SKU without attributes, the map stays empty, and then the first
        // non-dummy SKU counts as chosen.
        startSku?.attributes?.forEach { selectedValues[it.id] = it.value }
        setUpAttributes()
        rootView.findViewById<View>(R.id.quantityMinus).setOnClickListener { changeQuantity(-1) }
        rootView.findViewById<View>(R.id.quantityPlus).setOnClickListener { changeQuantity(1) }
        rootView.findViewById<MaterialButton>(R.id.addToCart).setOnClickListener { onAddClick() }
        // Runs after the map is seeded, so the first price shown is that of the starting SKU.
        showSelectedSku()
        return rootView
    }

    /**
     * One selector per size or colour attribute, with the values that the product's SKUs carry.
     */
    private fun setUpAttributes() {
        // The layout has two fixed header and list slots, so attributes beyond two get no
        // selector.
        val containers = listOf(
            Pair(rootView.findViewById<TextView>(R.id.attributesHeader1), rootView.findViewById<RecyclerView>(R.id.attributesRecyclerView1)),
            Pair(rootView.findViewById<TextView>(R.id.attributesHeader2), rootView.findViewById<RecyclerView>(R.id.attributesRecyclerView2))
        )
        // Selectors report an index, an attribute id and a value; only the id and value are used.
        val onSelectionChange: (Int, Long, String) -> Unit = { _, attributeId, value ->
            selectedValues[attributeId] = value
            showSelectedSku()
        }
        // Only size and color attributes are offered, at most the first two in order. These type
        // checks are case sensitive, unlike the "default" check.
        storeProduct.attributes.orEmpty().filter { it.type == "size" || it.type == "color" }.take(2).forEachIndexed { index, attribute ->
            val values = storeProduct.skus.filter { it.type != "dummy" }
                .mapNotNull { sku -> sku.attributes?.firstOrNull { it.id == attribute.id }?.value }.distinct()
            val (header, list) = containers[index]
            header.visibility = View.VISIBLE
            header.text = attribute.name
            list.visibility = View.VISIBLE
            list.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            list.adapter = if (attribute.type == "size")
                // The current choice from the map is passed in, so the selector opens with it
                // marked.
                StoreProductSizeSelectorAdapter(index, attribute.id, selectedValues[attribute.id], values, onSelectionChange, null)
            else
                StoreProductColorSelectorAdapter(index, attribute.id, selectedValues[attribute.id], values, onSelectionChange, null)
        }
    }

    private fun selectedSku(): ProductSkus? {
        // A SKU matches when it has every chosen attribute id with the same value. With M and red
        // chosen, only a SKU holding both matches, and the first such one in list order wins.
        return storeProduct.skus.filter { it.type != "dummy" }.firstOrNull { sku ->
            selectedValues.all { (id, value) -> sku.attributes?.any { it.id == id && it.value == value } ?: false }
        }
    }

    private fun showSelectedSku() {
        val sku = selectedSku()
        val price = rootView.findViewById<TextView>(R.id.productPrice)
        val addButton = rootView.findViewById<MaterialButton>(R.id.addToCart)
        // No match shows not available, and a match with no stock shows out of stock. Either way
        // the button is disabled and the quantity text is left unchanged.
        if (sku == null || sku.quantity <= 0) {
            price.text = getString(if (sku == null) R.string.store_not_available else R.string.store_out_of_stock)
            addButton.isEnabled = false
            return
        }
        // The quantity is cut to the new SKU's stock, so 5 becomes 3 when only 3 are left.
        if (quantity > sku.quantity) quantity = sku.quantity
        rootView.findViewById<TextView>(R.id.quantityValue).text = quantity.toString()
        price.text = IOUtils.getFormatedAmount(context, sku.price.price, loggedInUserId)
        addButton.isEnabled = true
        // A price of exactly 0.0 makes the button read order now, which matches the free path in
        // onAddClick.
        addButton.setText(if (sku.price.price == 0.0) R.string.store_order_now else R.string.store_add_to_cart)
    }

    private fun changeQuantity(change: Int) {
        val available = selectedSku()?.quantity ?: 0
        // A step is taken only if the result stays between 1 and the stock. With no SKU chosen the
        // stock counts as 0, so nothing changes.
        if (quantity + change in 1..available) {
            quantity += change
            rootView.findViewById<TextView>(R.id.quantityValue).text = quantity.toString()
        }
    }

    private fun showImages() {
        val intent = Intent(storeActivity, FullViewProductImageActivity::class.java)
        intent.putExtra("child_details", child)
        // The media list goes under "tag_ids" and the title under "WhichScreen".
        intent.putExtra("tag_ids", ArrayList(storeProduct.media))
        intent.putExtra("WhichScreen", storeProduct.title)
        startActivity(intent)
    }

    private fun onAddClick() {
        val sku = selectedSku() ?: return
        // Adding requires a child to be present.
        val childId = child!!.id
        // A free SKU skips the cart. The zero-cost checkout gets only the child and SKU ids, so
        // the chosen quantity is not sent.
        if (sku.price.price == 0.0) {
            val intent = Intent(storeActivity, StoreZeroCostApiLoadingActivity::class.java)
            intent.putExtra("child_details", child)
            intent.putExtra("vendorId", vendorId)
            intent.putExtra("checkoutRequest", ZeroCostProductCheckoutRequest(childId, sku.id))
            intent.putExtra("productList", arrayListOf(storeProduct.id))
            startActivity(intent)
            return
        }
        // The cart holds absolute quantities, so what is already there for this SKU is added.
        val inCart = StoreQueries().getCartSkuCount(loggedInUserId, childId, vendorId).firstOrNull { it.skuId == sku.id }?.count ?: 0
        val cartAdd = CartAdd()
        cartAdd.childId = childId
        cartAdd.skuId = sku.id
        // With 2 already in the cart and 3 chosen, 5 is sent.
        cartAdd.quantity = inCart + quantity
        // The spinner runs and the button can't be clicked until one of the listeners stops it.
        showProgress(true)
        TaskExecutor.execute(StoreTask.AddProductToCartTask(storeActivity, addToCartListener, arrayListOf(cartAdd), loggedInUserId, vendorId))
    }

    private fun showProgress(show: Boolean) {
        val progressView = rootView.findViewById<ProgressView>(R.id.progressView)
        if (show) progressView.start() else progressView.stop()
        progressView.visibility = if (show) View.VISIBLE else View.GONE
        rootView.findViewById<MaterialButton>(R.id.addToCart).isClickable = !show
    }

    private val addToCartListener = object : CustomListener.StringListener {
        override fun onSuccess(response: String, forUserId: Long) {
            // After the add, the whole cart is fetched for the user the reply names. The spinner
            // keeps running until that fetch ends.
            TaskExecutor.execute(StoreTask.GetAllCartProductTask(storeActivity, cartListener, child!!.id, forUserId, vendorId))
        }

        override fun onUnauthorized() {
            showProgress(false)
            Toast.makeText(storeActivity, R.string.unauthorized_access, Toast.LENGTH_SHORT).show()
        }

        override fun onError(msg: String?) {
            showProgress(false)
            Toast.makeText(storeActivity, msg ?: getString(R.string.oops_something_went_wrong_please_try_again_later), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Mirrors the server cart into the local one, as the product list does, so the badge counts it.
     */
    private val cartListener = object : CustomListener.StringListener {
        override fun onSuccess(response: String, forUserId: Long) {
            showProgress(false)
            val products: List<StoreProduct>? = Gson().fromJson(response, object : TypeToken<List<StoreProduct>>() {}.type)
            val db = AppRennonor.getSqliteHelper(forUserId).mOpenHelper
            // A null or empty cart clears this child's local cart for the vendor. Otherwise the
            // products are updated and written into the local cart.
            if (!products.isNullOrEmpty()) {
                db.updateProduct(products, child!!.id, vendorId)
                db.addAllProductToCart(products, child.id, vendorId)
            } else {
                db.removeAllProductFromCart(child!!.id, vendorId)
            }
            Toast.makeText(storeActivity, R.string.store_added_to_cart, Toast.LENGTH_SHORT).show()
            // The badge is refreshed only after the local cart is written; the argument says
            // whether a badge view was given.
            storeActivity.setUpBadge(cartBadge != null)
        }

        // The add already succeeded at this point, so a failed cart fetch only stops the spinner.
        override fun onUnauthorized() {
            showProgress(false)
        }

        override fun onError(msg: String?) {
            showProgress(false)
        }
    }
}
