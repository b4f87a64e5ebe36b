/*
 * Shows the store product for one child and keeps a cart badge in the toolbar in step with the
 * local cart table. init reads the database handle, the toolbar, and the product, child, vendor
 * and loading-time extras. StoreFragment is added only when the options menu is built, so it
 * receives the badge TextView. setUpBadge recounts cart rows for the child and vendor, and the
 * cart action uses that count to open CartActivity or show a toast. On restart, once the loading
 * time has passed, the cart is reloaded from the server and the listener refreshes the badge.
 */
package com.rennonor.SchoolDiary.activity.v3

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.MenuItemCompat

import com.rey.material.widget.ProgressView
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.activity.store.CartActivity
import com.rennonor.SchoolDiary.async.StoreTask
import com.rennonor.SchoolDiary.async.TaskExecutor
import com.rennonor.SchoolDiary.db.SqliteHelper
import com.rennonor.SchoolDiary.fragments.StoreFragment
import com.rennonor.SchoolDiary.listener.CustomListener
import com.rennonor.SchoolDiary.pojo.Child
import com.rennonor.SchoolDiary.pojo.StoreProduct
import com.rennonor.SchoolDiary.util.Logger

import java.util.Calendar

class StoreProductDetailsActivity : AppCompatActivity() {
    private lateinit var storeProduct: StoreProduct
    var isDummy: Boolean = false
    private var child: Child? = null
    lateinit var db: SqliteHelper.DatabaseHandler
    lateinit var progressView: ProgressView
    /**
     * Holds the count from the last setUpBadge call. The cart action reads this cached value
     * rather than querying again.
     */
    private var cartItemCount = 0
    private var textCartItemCount: TextView? = null
    private var actionCartView: View? = null
    val loggedInUserId = AppRennonor.getLoggedInUserId()
    var vendorId: Long = 0
    /**
     * Set in init as the "attendance_date" extra plus 3000 ms, and compared with the wall clock in
     * onRestart.
     */
    private var loadingTime: Long = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_product_details)
        init()
    }

    fun init() {
        try {
            // A failure here is only printed, so db stays uninitialized for later calls.
            db = AppRennonor.getSqliteHelper(loggedInUserId).mOpenHelper
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val toolbar = findViewById<View>(R.id.toolbar) as Toolbar
        toolbar.title = "Product Details"
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowHomeEnabled(true)
        progressView = findViewById(com.rennonor.npsdiary.R.id.progressView)
        vendorId = intent.getLongExtra("vendorId", 0)
        // Both extras are needed: a missing one makes the non-null cast throw.
        storeProduct = intent.getSerializableExtra("storeProduct") as StoreProduct
        child = intent.getSerializableExtra("Child") as Child
        loadingTime = intent.getLongExtra("attendance_date", 0) + 3000
        // An explicit vendorId extra wins. If it is absent (0) and the product's vendorId is 7,
        // vendorId becomes 7.
        if (vendorId == 0L && storeProduct.vendorId != 0L) vendorId = storeProduct.vendorId
    }

    /**
     * Called from onCreateOptionsMenu after textCartItemCount is assigned, so the fragment gets
     * the live badge view.
     */
    private fun setFragment() {
        for (i in storeProduct.skus.indices) {
            if (storeProduct.skus[i].type.contains("dummy", true)) isDummy =
                isDummy
        }
        val fragment = StoreFragment(
            this,
            storeProduct,
            child,
            textCartItemCount,
            vendorId
        )
        val transaction = supportFragmentManager.beginTransaction()
        transaction.add(R.id.frameLayout, fragment)
        transaction.commit()
    }

    /**
     * Keeps only the cart entry of menu_store visible. It then builds the fragment and fills the
     * badge without animation.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_store, menu)
        val menuItem = menu.findItem(R.id.action_cart)
        val myOrderMenuItem = menu.findItem(R.id.action_my_orders)
        myOrderMenuItem.isVisible = false
        val helpMenuItem = menu.findItem(R.id.action_help)
        helpMenuItem.isVisible = false
        val reportMenuItem = menu.findItem(R.id.action_transaction_history)
        reportMenuItem.isVisible = false
        actionCartView = MenuItemCompat.getActionView(menuItem)
        textCartItemCount = actionCartView!!.findViewById<View>(R.id.cart_badge) as TextView
        setFragment()
        setUpBadge(false)
        // A custom action view does not fire menu selection itself, so its click is forwarded to
        // onOptionsItemSelected by hand.
        actionCartView!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onOptionsItemSelected(menuItem)
            }
        })
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        super.onOptionsItemSelected(item)
        val id = item.itemId
        when (id) {
            android.R.id.home -> {
                // Hides the soft keyboard when autoCompleteText is present and attached to a
                // window, before closing the screen.
                if (findViewById<View>(R.id.autoCompleteText) != null && findViewById<View>(R.id.autoCompleteText).windowToken != null) {
                    val imm =
                        getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(findViewById<View>(R.id.autoCompleteText)!!.windowToken, 0)
                }
                finish()
            }
            // The cart opens only when the cached count is positive; otherwise the cart_is_empty
            // toast is shown.
            R.id.action_cart -> if (cartItemCount > 0) {
                val cartActivity = Intent(this, CartActivity::class.java)
                cartActivity.putExtra("child_details", child)
                cartActivity.putExtra("vendorId", vendorId)
                // Brings an existing CartActivity to the top and clears the activities above it.
                cartActivity.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(cartActivity)
                Logger.logger("cart click")
            } else {
                Toast.makeText(this@StoreProductDetailsActivity, resources.getString(R.string.cart_is_empty), Toast.LENGTH_SHORT).show()
            }
        }
        return true
    }

    /**
     * Requires child to be set, since the count is keyed by child id and vendorId. The badge text
     * is capped, so 1500 rows shows "999", and zero hides the badge.
     */
    fun setUpBadge(isAnimation: Boolean) {
        cartItemCount = db.getCartCount(child!!.id, vendorId)
        if (textCartItemCount != null) {
            if (cartItemCount == 0) {
                if (textCartItemCount!!.visibility != View.GONE) {
                    textCartItemCount!!.visibility = android.view.View.GONE
                }
            } else {
                textCartItemCount!!.text = Math.min(cartItemCount, 999).toString()
                if (textCartItemCount!!.visibility != View.VISIBLE) {
                    textCartItemCount!!.visibility = View.VISIBLE
                }
            }
        }
        // The shake repeats forever on the cart action view once started.
        if (isAnimation) {
            val animation = AnimationUtils.loadAnimation(this, R.anim.anim_shake)
            animation.repeatCount = Animation.INFINITE
            actionCartView?.startAnimation(animation)
        }
    }

    /**
     * Every outcome stops and hides the progress view. Only success recounts the badge from the
     * database. A null or empty error message falls back to msg_no_data_found.
     */
    private val getAllCartProductListener = object : CustomListener.StringListener {
        override fun onSuccess(response: String, forUserId: Long) {
            setUpBadge(false)
            progressView.stop()
            progressView.visibility = View.GONE
        }

        override fun onUnauthorized() {
            progressView.stop()
            progressView.visibility = View.GONE
            Toast.makeText(this@StoreProductDetailsActivity, resources.getString(R.string.unauthorized_access), Toast.LENGTH_SHORT).show()
        }

        override fun onError(message: String?) {
            progressView.stop()
            progressView.visibility = View.GONE
            if (message == null || message.length == 0) {
                Toast.makeText(this@StoreProductDetailsActivity, R.string.msg_no_data_found, Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this@StoreProductDetailsActivity, message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onRestart() {
        super.onRestart()
        val calendar = Calendar.getInstance()
        val currentTimeMills = calendar.timeInMillis
        // Refreshes only when loadingTime is before now. With an extra of 1,000,000, loadingTime
        // is 1,003,000, so a restart at 1,002,000 skips the reload and one at 1,004,000 runs it.
        if (loadingTime < currentTimeMills) TaskExecutor.execute(StoreTask.GetAllCartProductTask(this, getAllCartProductListener, child!!.id, loggedInUserId, vendorId))
    }
}
