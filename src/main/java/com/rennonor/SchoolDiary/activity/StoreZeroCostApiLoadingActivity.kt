/*
 * Waits on a checkout call for a zero-cost store order and forwards the user from its result.
 * onCreate reads the vendor id, the child and an optional product id list from the intent, sets up
 * the toolbar and a spinner, and then calls getData. getData sends the "checkoutRequest" extra
 * through the view model and observes its checkOut and onError live data. A status of 0 opens one
 * of three next screens, chosen by deliverTo. Statuses 1 to 3 and errors show a toast instead.
 * Each handled outcome finishes this activity, so it does not stay in the back stack.
 */
package com.rennonor.SchoolDiary.activity

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.activity.store.DeliveryAddressActivity
import com.rennonor.SchoolDiary.activity.store.PaymentGatewaySelectionActivity
import com.rennonor.SchoolDiary.pojo.CheckOut
import com.rennonor.SchoolDiary.pojo.Child
import com.rennonor.SchoolDiary.services.models.ZeroCostProductCheckoutRequest
import com.rennonor.SchoolDiary.util.Logger
import com.rennonor.SchoolDiary.viewmodels.StoreZeroCostApiLoadingViewModel
import kotlinx.android.synthetic.main.activity_store_zero_cost_api_loading.*

class StoreZeroCostApiLoadingActivity : AppCompatActivity() {

    private lateinit var storeViewModel: StoreZeroCostApiLoadingViewModel
    // Falls back to 0 when the intent has no vendorId extra.
    private var vendorId: Long = 0
    private lateinit var child: Child
    private lateinit var productIds: ArrayList<Long>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_store_zero_cost_api_loading)
        this.storeViewModel =
            ViewModelProviders.of(this).get(StoreZeroCostApiLoadingViewModel::class.java)

        vendorId = intent.getLongExtra("vendorId", 0)

        // The caller must supply a Child under child_details, because the non-null cast throws if
        // the extra is missing.
        child = intent.getSerializableExtra("child_details") as Child

        // productIds is assigned only when the productList extra exists; otherwise it stays
        // uninitialized, and only the "configurable" branch below reads it.
        if (null != intent.getSerializableExtra("productList")) {
            productIds = intent.getSerializableExtra("productList") as ArrayList<Long>
        }


        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(resources.getString(R.string.store))
        setSupportActionBar(toolbar)
        // The home arrow set here is handled in onOptionsItemSelected, which closes the screen.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.btn_back)

        progressView.start()
        progressView.visibility = View.VISIBLE

        getData()
    }


    fun getData() {

        // The caller must put a ZeroCostProductCheckoutRequest under checkoutRequest; the same
        // request's skuId is later passed on to the Flutter screen.
        val request =
            intent.getSerializableExtra("checkoutRequest") as ZeroCostProductCheckoutRequest

        // The request starts before the observers are attached. A LiveData observer still receives
        // the latest value once it becomes active, so an early result is not lost.
        storeViewModel.getCheckOutObject(
            forUserId = AppRennonor.getLoggedInUserId(),
            vendorId = vendorId,
            checkoutRequest = request,
        )

        storeViewModel.checkOut.observe(this, Observer {
            when (it.statusCode) {

                // Status 0 is the only status that moves forward, and the deliverTo string picks
                // the destination.
                0 -> {
                    when (it.deliverTo) {

                        "School" -> {
                            // For "School", a new CheckOut carrying only the status code and
                            // deliverTo is passed as tag_ids, so the payment screen receives just
                            // those two fields of the response.
                            val intent =
                                Intent(
                                    this@StoreZeroCostApiLoadingActivity,
                                    PaymentGatewaySelectionActivity::class.java
                                )
                            intent.putExtra("child_details", child)
                            val checkOut = CheckOut()
                            checkOut.statusCode = it.statusCode
                            checkOut.deliverTo = it.deliverTo
                            intent.putExtra("tag_ids", checkOut)
                            intent.putExtra("vendorId", vendorId)
                            startActivity(intent)
                            finish()
                        }

                        "configurable" -> {

                            // The Flutter screen starts on a new engine at the /store-deliver-to
                            // route. setClass keeps the built intent aimed at
                            // FlutterStoreDynamicFieldsActivity. The extras carry the product ids,
                            // the child, the skuId as WhichScreen, the zero-cost flag, the vendor
                            // and the logged-in user id.
                            val intent =
                                FlutterStoreDynamicFieldsActivity.withNewEngine()
                                    .initialRoute("/store-deliver-to")
                                    .build(this@StoreZeroCostApiLoadingActivity)
                                    .setClass(
                                        this@StoreZeroCostApiLoadingActivity,
                                        FlutterStoreDynamicFieldsActivity::class.java
                                    )
                                    .putExtra("productList", productIds)
                                    .putExtra("child_details", child)
                                    .putExtra("WhichScreen", request.skuId)
                                    .putExtra("isZeroCostProduct",true)
                                    .putExtra("vendorId", vendorId)
                                    .putExtra("user-id", AppRennonor.getLoggedInUserId())

                            startActivity(intent)
                            finish()
                        }
                        else -> {
                            // Any other deliverTo value goes to the address screen, along with the
                            // deliverTo value itself.
                            val intent = Intent(
                                this@StoreZeroCostApiLoadingActivity,
                                DeliveryAddressActivity::class.java
                            )
                            // CLEAR_TOP with SINGLE_TOP reuses an existing DeliveryAddressActivity
                            // in the task and drops the activities above it, instead of stacking a
                            // new copy.
                            intent.flags =
                                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                            intent.putExtra("deliverTo", it.deliverTo)
                            intent.putExtra("child_details", child)
                            intent.putExtra("vendorId", vendorId)
                            intent.putExtra("isFromKit", false)
                            startActivity(intent)
                            finish()

                        }

                    }
                }

                // Statuses 1, 2 and 3 each show their own message and close without moving on. Any
                // other status matches no branch and leaves the spinner running.
                1 -> {
                    Toast.makeText(
                        this@StoreZeroCostApiLoadingActivity,
                        resources.getString(R.string.cart_is_empty),
                        Toast.LENGTH_SHORT
                    ).show()
                    finish()
                }

                2 -> {
                    Toast.makeText(
                        this@StoreZeroCostApiLoadingActivity,
                        resources.getString(R.string.cart_items_has_been_changed),
                        Toast.LENGTH_SHORT
                    ).show()
                    finish()
                }

                3 -> {
                    Toast.makeText(
                        this@StoreZeroCostApiLoadingActivity,
                        resources.getString(R.string.price_has_been_changed),
                        Toast.LENGTH_SHORT
                    ).show()
                    finish()
                }
            }
        })

        // Any error stops the spinner and closes the screen. The user sees a generic message, and
        // the error value reaches only the log.
        storeViewModel.onError.observe(this, Observer {
            progressView.stop()
            progressView.visibility = View.INVISIBLE
            Logger.logger("error = $it")
            Toast.makeText(
                this@StoreZeroCostApiLoadingActivity,
                resources.getString(R.string.oops_something_went_wrong_please_try_again_later),
                Toast.LENGTH_SHORT
            ).show()
            finish()
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        if (item.itemId == android.R.id.home) {
            finish()
        }
        // Returns true for every item, so all menu selections count as consumed here, not only the
        // home arrow.
        return true
    }

}
