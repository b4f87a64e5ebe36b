/*
 * Lists store vendors for one child and, once a vendor is chosen, asks VendorListViewModel for
 * that vendor's store type and routes to either CartKitActivity or StoreProductsListActivity. init
 * reads the intent extras into fields, and a single storeType observer does the routing for every
 * request. A request can come from three places: on entry when FROM is "STORE_LINK" (using the
 * intent's vendorId), from a tap in the two-column vendor grid, or automatically when exactly one
 * vendor is passed in. vendorId and vendorName are kept in fields so the category route can
 * forward the most recently requested vendor.
 */
package com.rennonor.SchoolDiary.activity.v3

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.rey.material.widget.ProgressView
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.activity.store.CartKitActivity
import com.rennonor.SchoolDiary.adapter.VendorListAdapter
import com.rennonor.SchoolDiary.pojo.Child
import com.rennonor.SchoolDiary.pojo.StoreVendor
import com.rennonor.SchoolDiary.util.Logger
import com.rennonor.SchoolDiary.viewmodels.VendorListViewModel
import java.io.Serializable
import java.util.Calendar

class VendorListActivity : AppCompatActivity() {

    /**
     * The initial true is always overwritten in init by the "load_cart" extra, which defaults to
     * false; it is only forwarded on the category route.
     */
    private var loadCart: Boolean = true
    private var vendorName: String? = null
    /**
     * 0 when the "vendorId" extra is missing; replaced by the chosen vendor before each request
     * made from the grid.
     */
    private var vendorId: Long = 0
    /**
     * Read from "attendance_date" and forwarded on the category route only; the kit route sends
     * the current time instead.
     */
    private var dataTime: Long = 0
    private lateinit var storeViewModel: VendorListViewModel
    private lateinit var child: Child
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vendor_list)
        init()
    }

    fun init() {
        findViewById<Toolbar>(R.id.toolbar)!!.title = "Store"
        setSupportActionBar(findViewById(R.id.toolbar))
        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeAsUpIndicator(R.drawable.btn_back)
        }

        val storeProducts = intent.getSerializableExtra("storeProducts") as ArrayList<StoreVendor>?
        val from = intent.getStringExtra("FROM")
        // "child_details" must be present: casting a missing extra to the non-null Child type
        // throws.
        child = intent.getSerializableExtra("child_details") as Child
        loadCart = intent.getBooleanExtra("load_cart", false)
        dataTime = intent.getLongExtra("attendance_date", 0)
        vendorId = intent.getLongExtra("vendorId", 0)


        storeViewModel = ViewModelProviders.of(this).get(VendorListViewModel::class.java)
        // True only when there is no store link and exactly one vendor was passed; the observer
        // then finishes this activity after its first result, whatever the type.
        var isLastVendor = false
        if (from != null && from == "STORE_LINK") {
            findViewById<ProgressView>(R.id.progressView).start()
            findViewById<ProgressView>(R.id.progressView).visibility = View.VISIBLE
            storeViewModel.getStoreType(AppRennonor.getLoggedInUserId(), child.id, vendorId)
        }else if (storeProducts != null && !storeProducts.isEmpty() && storeProducts?.size ==1){
            isLastVendor = true
        }

        // Handles each store-type result: it stops the progress view, then compares type
        // case-insensitively with R.string.kit and R.string.category; any other type is only
        // logged, and a null type routes nowhere.
        storeViewModel.storeType.observe(this, object: Observer<com.rennonor.SchoolDiary.services.models.StoreType> {
            override fun onChanged(storeType: com.rennonor.SchoolDiary.services.models.StoreType) {
                findViewById<ProgressView>(R.id.progressView).stop()
                findViewById<ProgressView>(R.id.progressView).visibility = View.INVISIBLE
                if (storeType.type != null) {

                    if (storeType.type.equals(resources.getString(R.string.kit), true)) {
                        val intent = Intent(this@VendorListActivity, CartKitActivity::class.java)
                        intent.putExtra("child_details", child)
                        intent.putExtra("storeProducts", storeType.storeProduct as Serializable?)

                        // The kit route takes its vendorId from the first returned product, or 0
                        // when the product list is null or empty.
                        if (storeType.storeProduct != null && storeType.storeProduct.size > 0) {
                            intent.putExtra("vendorId", storeType.storeProduct[0].vendorId)
                        } else {
                            intent.putExtra("vendorId", 0)
                        }
                        val instance = Calendar.getInstance()
                        intent.putExtra("attendance_date", instance.timeInMillis)
                        // CLEAR_TOP with SINGLE_TOP brings an existing instance of the target to
                        // the front and removes the activities above it instead of stacking a new
                        // copy.
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        startActivity(intent)

                        // Only a store-link entry closes this screen after routing; from the grid
                        // it stays behind the new screen so Back returns to it.
                        if (from != null) {
                            finish()
                        }

                    } else if (storeType.type.equals(resources.getString(R.string.category), true)) {
                        val intent = Intent(this@VendorListActivity, StoreProductsListActivity::class.java)
                        intent.putExtra("attendance_date", dataTime)
                        intent.putExtra("child_details", child)
                        intent.putExtra("vendorId", vendorId)
                        intent.putExtra("vendorName", vendorName)
                        intent.putExtra("load_cart", loadCart)
                        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        startActivity(intent)

                        if (from!= null) {
                            finish()
                        }
                    }


                    Logger.logger("storeType =  " + storeType.type)
                }
                if (isLastVendor){
                    finish()
                }
            }
        })


        // With no FROM, the grid needs a non-empty vendor list; a missing or empty list shows a
        // toast and closes the screen.
        if (from == null) {
            if (storeProducts != null && !storeProducts.isEmpty()) {
                findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(this, 2)

                findViewById<RecyclerView>(R.id.recyclerView).adapter = VendorListAdapter(storeProducts).also {

                    // The tapped vendor's id and name are stored before the request so the
                    // observer can forward them on the category route.
                    it.onItemClick = { vendor ->

                        findViewById<ProgressView>(R.id.progressView).start()
                        findViewById<ProgressView>(R.id.progressView).visibility = View.VISIBLE

                        vendorId = vendor.id
                        vendorName = vendor.name

                        storeViewModel.getStoreType(AppRennonor.getLoggedInUserId(), child.id, vendorId)
                    }
                }

                // A single vendor is selected automatically exactly as a tap would, and
                // isLastVendor makes the screen close once it has routed.
                if (storeProducts?.size == 1) {
                    findViewById<ProgressView>(R.id.progressView).start()
                    findViewById<ProgressView>(R.id.progressView).visibility = View.VISIBLE
                    vendorId = storeProducts[0].id
                    vendorName = storeProducts[0].name
                    storeViewModel.getStoreType(AppRennonor.getLoggedInUserId(), child.id, storeProducts[0].id)
                }
            } else {
                Toast.makeText(this, resources.getString(R.string.msg_no_data_found), Toast.LENGTH_SHORT).show()
                finish()
            }
        }
    }
    /**
     * The Up arrow closes the screen; true is returned for every item.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> finish()
        }
        return true
    }

}
