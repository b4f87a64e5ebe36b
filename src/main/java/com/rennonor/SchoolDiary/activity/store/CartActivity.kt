/*
 * Shows one child's cart at one vendor and leads it into checkout. loadCart asks the server for
 * the cart on every resume and after every change. cartListener copies the reply into the local
 * database, and showCart turns it into (product, SKU) rows for SKUs with a quantity above zero,
 * then totals price and tax. The -, + and remove buttons go through modifyCart, which ends in
 * another loadCart, and the kit sheet's onSuccess callback reloads the same way. checkout() has
 * the server check the cart, and navigate() acts on the returned status code after any message
 * dialog closes.
 */
package com.rennonor.SchoolDiary.activity.store

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rey.material.widget.ProgressView
import com.squareup.picasso.Picasso
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.activity.BaseActivity
import com.rennonor.SchoolDiary.activity.FlutterStoreDynamicFieldsActivity
import com.rennonor.SchoolDiary.async.StoreTask
import com.rennonor.SchoolDiary.async.TaskExecutor
import com.rennonor.SchoolDiary.fragments.CartCustomizeKitListDialogFragment
import com.rennonor.SchoolDiary.listener.CustomListener
import com.rennonor.SchoolDiary.pojo.CartAdd
import com.rennonor.SchoolDiary.pojo.CartCheckOut
import com.rennonor.SchoolDiary.pojo.CheckOut
import com.rennonor.SchoolDiary.pojo.Child
import com.rennonor.SchoolDiary.pojo.ProductSkus
import com.rennonor.SchoolDiary.pojo.StoreProduct
import com.rennonor.SchoolDiary.util.IOUtils

/**
 * A child's cart at one vendor, one row per SKU, read from the server on every resume and copied
 * into the local cart. Quantities change through cart/modify. Checkout asks the server first and
 * then goes on to the deliver-to form or the delivery address, or reports what changed.
 */
open class CartActivity : BaseActivity(), CartCustomizeKitListDialogFragment.Listener {

    /**
     * CartKitActivity overrides this to true. It sends row changes through the kit sheet and is
     * passed on to the delivery address screen.
     */
    protected open val isFromKit = false
    protected lateinit var child: Child
    /**
     * Stays 0 when the intent carries no vendorId.
     */
    protected var vendorId: Long = 0
    /**
     * The adapter reads this list directly; showCart clears and refills it and then notifies the
     * adapter.
     */
    private val rows = ArrayList<Pair<StoreProduct, ProductSkus>>()
    private lateinit var progressView: ProgressView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cart)
        // A child is required: without child_details the cast throws.
        child = intent.getSerializableExtra("child_details") as Child
        vendorId = intent.getLongExtra("vendorId", 0)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = resources.getString(R.string.cart_title)
        toolbar.subtitle = child.fullName
        setSupportActionBar(toolbar)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.btn_back)
        progressView = findViewById(R.id.progressView)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = CartAdapter()
        findViewById<MaterialButton>(R.id.checkoutButton).setOnClickListener { checkout() }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume also picks up changes made on screens opened from here.
        loadCart()
    }

    /**
     * Callback of the kit sheet's Listener; the cart is read from the server again.
     */
    override fun onSuccess() {
        loadCart()
    }

    private fun showProgress(show: Boolean) {
        if (show) progressView.start() else progressView.stop()
        progressView.visibility = if (show) View.VISIBLE else View.GONE
        // While a request is running the checkout button ignores taps, which stops a second
        // checkout from starting.
        findViewById<MaterialButton>(R.id.checkoutButton).isClickable = !show
    }

    private fun loadCart() {
        showProgress(true)
        TaskExecutor.execute(StoreTask.GetAllCartProductTask(this, cartListener, child.id, loggedInUserId, vendorId))
    }

    private val cartListener = object : CustomListener.StringListener {
        override fun onSuccess(response: String, forUserId: Long) {
            showProgress(false)
            // A body of "null" or an empty body gives null, which is handled below as an empty
            // cart.
            val products: List<StoreProduct>? = Gson().fromJson(response, object : TypeToken<List<StoreProduct>>() {}.type)
            // A non-empty reply updates the stored products and the local cart. An empty one
            // clears the local cart for this child and vendor, so both match the server.
            if (!products.isNullOrEmpty()) {
                db.updateProduct(products, child.id, vendorId)
                db.addAllProductToCart(products, child.id, vendorId)
            } else {
                db.removeAllProductFromCart(child.id, vendorId)
            }
            showCart(products.orEmpty())
        }

        override fun onUnauthorized() {
            showProgress(false)
            Toast.makeText(this@CartActivity, R.string.unauthorized_access, Toast.LENGTH_SHORT).show()
        }

        override fun onError(msg: String?) {
            showProgress(false)
            // A null message falls back to the no-data text.
            Toast.makeText(this@CartActivity, msg ?: resources.getString(R.string.msg_no_data_found), Toast.LENGTH_SHORT).show()
        }
    }

    private fun showCart(products: List<StoreProduct>) {
        rows.clear()
        // SKUs with quantity 0 are left out, so a product with three SKUs, two of them in the
        // cart, gives two rows.
        products.forEach { product -> product.skus.filter { it.quantity > 0 }.forEach { rows.add(Pair(product, it)) } }
        findViewById<RecyclerView>(R.id.recyclerView).adapter!!.notifyDataSetChanged()
        findViewById<TextView>(R.id.emptyText).visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        findViewById<View>(R.id.checkoutLayout).visibility = if (rows.isEmpty()) View.GONE else View.VISIBLE
        // For example, 2 x 100.0 (tax 18.0) and 1 x 50.0 (tax 9.0) give 250.0 including 45.0 GST.
        val total = rows.sumOf { it.second.price.price * it.second.quantity }
        // Tax is stored per unit, so it is multiplied by the quantity just like the price.
        val tax = rows.sumOf { it.second.price.tax * it.second.quantity }
        findViewById<TextView>(R.id.totalAmount).text = IOUtils.getFormatedAmount(this, total, loggedInUserId)
        findViewById<TextView>(R.id.gstText).text = resources.getString(R.string.estimated_gst_col) + " " + IOUtils.getFormatedAmount(this, tax, loggedInUserId)
    }

    /**
     * Sets the SKU's quantity in the server cart; 0 removes it.
     */
    private fun modifyCart(sku: ProductSkus, quantity: Int) {
        val cartAdd = CartAdd()
        cartAdd.childId = child.id
        cartAdd.skuId = sku.id
        cartAdd.quantity = quantity
        showProgress(true)
        // On success the whole cart is read again instead of being patched locally, so rows and
        // totals always follow the server. Failures reuse cartListener's handlers, which also hide
        // the progress.
        TaskExecutor.execute(StoreTask.AddProductToCartTask(this, object : CustomListener.StringListener {
            override fun onSuccess(response: String, forUserId: Long) {
                loadCart()
            }

            override fun onUnauthorized() {
                cartListener.onUnauthorized()
            }

            override fun onError(msg: String?) {
                cartListener.onError(msg)
            }
        }, arrayListOf(cartAdd), loggedInUserId, vendorId))
    }

    /**
     * The server checks the cart before ordering, and isPostCheckout false marks this as that
     * check. The same CartCheckOut object goes on to the next screen as "WhichScreen".
     */
    private fun checkout() {
        val cartCheckOut = CartCheckOut()
        cartCheckOut.childId = child.id
        cartCheckOut.isPostCheckout = false
        showProgress(true)
        TaskExecutor.execute(StoreTask.checkOutCartCheckTask(this, object : CustomListener.StringListener {
            override fun onSuccess(response: String, forUserId: Long) {
                showProgress(false)
                val checkOut = Gson().fromJson(response, CheckOut::class.java)
                // With no message the next step runs at once. Otherwise it runs when the dialog
                // closes, by OK or by dismissing it, so the user sees the message first.
                if (checkOut.message.isNullOrEmpty()) {
                    navigate(checkOut, cartCheckOut)
                } else {
                    AlertDialog.Builder(this@CartActivity)
                        .setTitle("Message")
                        .setMessage(checkOut.message)
                        .setPositiveButton("OK", null)
                        .setOnDismissListener { navigate(checkOut, cartCheckOut) }
                        .show()
                }
            }

            override fun onUnauthorized() {
                cartListener.onUnauthorized()
            }

            override fun onError(msg: String?) {
                cartListener.onError(msg)
            }
        }, cartCheckOut, loggedInUserId, vendorId))
    }

    /**
     * 0 goes on to the deliver-to form ("configurable") or else the delivery address screen, 1
     * empties the local cart, 2 and 3 show the changed cart, 100 opens the orders.
     */
    private fun navigate(checkOut: CheckOut, cartCheckOut: CartCheckOut) {
        // Any status code not listed here does nothing more; the progress was already hidden in
        // checkout.
        when (checkOut.statusCode) {
            0 -> {
                // The deliver-to form gets the distinct product ids in the cart, so two sizes of
                // one product give one id.
                val intent = if (checkOut.deliverTo == "configurable") {
                    // The Flutter intent is built with a new engine, starts at the deliver-to
                    // route and is then pointed at FlutterStoreDynamicFieldsActivity.
                    FlutterStoreDynamicFieldsActivity.withNewEngine()
                        .initialRoute("/store-deliver-to")
                        .build(this)
                        .setClass(this, FlutterStoreDynamicFieldsActivity::class.java)
                        .putExtra("productList", ArrayList(rows.map { it.first.id }.distinct()))
                        .putExtra("isZeroCostProduct", false)
                        .putExtra("user-id", AppRennonor.getLoggedInUserId())
                } else {
                    Intent(this, DeliveryAddressActivity::class.java)
                        .putExtra("deliverTo", checkOut.deliverTo)
                        .putExtra("isFromKit", isFromKit)
                        .putExtra(DeliveryAddressActivity.intentAlternateAddressConfigOrdinal, checkOut.alternateAddressConfig.ordinal)
                }
                // These extras are added to whichever intent was chosen above.
                intent.putExtra("child_details", child)
                intent.putExtra("vendorId", vendorId)
                intent.putExtra("WhichScreen", cartCheckOut)
                startActivity(intent)
            }
            1 -> {
                db.removeAllProductFromCart(child.id, vendorId)
                Toast.makeText(this, R.string.cart_is_empty, Toast.LENGTH_SHORT).show()
                showCart(listOf())
            }
            2, 3 -> {
                Toast.makeText(this, if (checkOut.statusCode == 2) R.string.cart_items_has_been_changed else R.string.price_has_been_changed, Toast.LENGTH_SHORT).show()
                // After a change in items or price the cart is read again, so the user sees the
                // new contents and totals.
                loadCart()
            }
            100 -> {
                val intent = Intent(this, MyOrdersActivity::class.java)
                intent.putExtra("child_details", child)
                intent.putExtra("vendorId", vendorId)
                // CLEAR_TOP with SINGLE_TOP reuses an orders screen already in the stack and
                // closes the screens above it; this cart also finishes.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                startActivity(intent)
                finish()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        return true
    }

    /**
     * Holds one cart row's views, which are looked up once when the row is created.
     */
    private inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.productImage)
        val title: TextView = view.findViewById(R.id.productName)
        val attributes: TextView = view.findViewById(R.id.attributesText)
        val price: TextView = view.findViewById(R.id.priceValue)
        val quantity: TextView = view.findViewById(R.id.quantityValue)
        val minus: Button = view.findViewById(R.id.quantityMinus)
        val plus: Button = view.findViewById(R.id.quantityPlus)
        val remove: Button = view.findViewById(R.id.removeButton)
        val customize: Button = view.findViewById(R.id.customizeButton)
    }

    /**
     * A kit row is changed through the kit sheet (customize the SKUs, or add one more of the
     * product); other rows take -, + and remove.
     */
    private inner class CartAdapter : RecyclerView.Adapter<Holder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            return Holder(LayoutInflater.from(parent.context).inflate(R.layout.activity_cart_item, parent, false))
        }

        override fun getItemCount() = rows.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            // Each row pairs a product with one of its SKUs; the SKU supplies the quantity, price
            // and images.
            val (product, sku) = rows[position]
            holder.title.text = product.title
            // "Size: M, Color: #FF0000", in the order of the product's attributes
            holder.attributes.text = product.attributes.orEmpty().mapNotNull { attribute ->
                sku.attributes?.firstOrNull { it.id == attribute.id }?.let { "${attribute.name}: ${it.value}" }
            }.joinToString(", ")
            holder.price.text = IOUtils.getFormatedAmount(this@CartActivity, sku.price.price, loggedInUserId)
            holder.quantity.text = sku.quantity.toString()
            // The SKU's first image is used first, then the product's; with neither, the no-media
            // picture is shown without loading anything.
            val imageUrl = sku.media?.firstOrNull()?.url ?: product.media?.firstOrNull()?.url
            if (imageUrl != null) Picasso.get().load(imageUrl).placeholder(R.drawable.product_placeholder).into(holder.image)
            else holder.image.setImageResource(R.drawable.no_media_store)
            // Kit rows hide - and remove and show customize instead, and + stays visible on every
            // row.
            holder.minus.visibility = if (isFromKit) View.GONE else View.VISIBLE
            holder.remove.visibility = holder.minus.visibility
            holder.customize.visibility = if (isFromKit) View.VISIBLE else View.GONE
            // - never goes below 1, so taking a row out needs the remove button, which sends 0.
            holder.minus.setOnClickListener { if (sku.quantity > 1) modifyCart(sku, sku.quantity - 1) }
            holder.remove.setOnClickListener { modifyCart(sku, 0) }
            holder.plus.setOnClickListener {
                // In a kit cart, + opens the kit sheet for this SKU and product instead of raising
                // the quantity directly.
                if (isFromKit) CartCustomizeKitListDialogFragment.newInstanceForAdd(child.id, vendorId, sku.id, product.id)
                    .show(supportFragmentManager, "CartCustomizeKitListDialogFragment")
                else modifyCart(sku, sku.quantity + 1)
            }
            holder.customize.setOnClickListener {
                // The sheet is given the row's current quantity together with the SKU and product
                // ids.
                CartCustomizeKitListDialogFragment.newInstanceForCustomize(child.id, vendorId, sku.id, product.id, sku.quantity)
                    .show(supportFragmentManager, "CartCustomizeKitListDialogFragment")
            }
        }
    }
}
