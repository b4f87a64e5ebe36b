/*
 * Shows the price breakdown of a store checkout and lets the user pick a payment gateway for it.
 * init reads the CheckOut and Child from intent extras and fills the delivery, convenience fee,
 * cart, total and GST views. When a delivery-charge message exists, it also shows a shop-more link
 * that leads back to the kit cart or the product list. Proceed opens PaymentGatewaysDialog with
 * the order id. The dialog calls back onPaymentGatewayRowClicked, which picks the launcher by
 * gateway name. Every launcher reads child and checkOut, so init must have run before any callback
 * arrives.
 */
package com.rennonor.SchoolDiary.activity.store

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import com.google.android.material.button.MaterialButton
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.activity.BaseActivity
import com.rennonor.SchoolDiary.activity.GatewayWebViewActivity
import com.rennonor.SchoolDiary.activity.v2.AtomPaymentGatewayActivity
import com.rennonor.SchoolDiary.activity.v2.RazorPaymentGatewayActivity
import com.rennonor.SchoolDiary.activity.v3.StoreProductsListActivity
import com.rennonor.SchoolDiary.dialogs.PaymentGatewaysDialog
import com.rennonor.SchoolDiary.pojo.CheckOut
import com.rennonor.SchoolDiary.pojo.Child
import com.rennonor.SchoolDiary.pojo.UserResponse
import com.rennonor.SchoolDiary.util.IOUtils
import java.io.Serializable
import java.util.Calendar

class PaymentGatewaySelectionActivity : BaseActivity(),
    PaymentGatewaysDialog.Listener {

    /**
     * context holds this activity. It is set in onCreate before init, since the amount formatting
     * and the gateway launches use it.
     */
    private lateinit var context : Context
    private lateinit var child: Child
    private lateinit var checkOut: CheckOut
    /**
     * Defaults to 0 when the extra is absent, and is only forwarded to CartKitActivity.
     */
    private var vendorId : Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.payment_gateway_selection_activity)

        context = this
        init()
    }

    private fun init(){
        // Both casts use as, so a missing extra, or one of another type, throws and the screen
        // never opens.
        checkOut = intent.getSerializableExtra("tag_ids") as CheckOut
        child = intent.getSerializableExtra("child_details") as Child
        vendorId = intent.getLongExtra("vendorId", 0L)
        val isFromKit = intent.getBooleanExtra("isFromKit", false)

        val toolbar = findViewById<Toolbar>(com.rennonor.npsdiary.R.id.toolbar)
        toolbar.title = toolbar.context.resources.getString(R.string.payment)
        toolbar.subtitle = child.fullName
        setSupportActionBar(toolbar)
        getSupportActionBar()?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.btn_back)
        }

        // A null, empty or whitespace-only message hides the free-delivery card.
        if (!checkOut.deliveryChargeMessage.isNullOrBlank()){
            findViewById<CardView>(R.id.freeDeliveryLayout).visibility = View.VISIBLE
            findViewById<TextView>(R.id.messageText).setText(checkOut.deliveryChargeMessage.toString())
            findViewById<TextView>(R.id.shopMore).setOnClickListener {
                // From the kit flow, the link returns to CartKitActivity with the child, vendorId
                // and the current time in millis as attendance_date. Otherwise it goes to
                // StoreProductsListActivity with payment_completed set to completed. CLEAR_TOP
                // with SINGLE_TOP reuses an existing instance on the back stack, and finish then
                // closes this screen.
                if (isFromKit){
                    val intent = Intent(this, CartKitActivity::class.java)
                    intent.putExtra("child_details",child as Serializable)
                    intent.putExtra("vendorId", vendorId)
                    val cal = Calendar.getInstance()
                    intent.putExtra("attendance_date",cal.timeInMillis)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    startActivity(intent)
                }else{
                    val intent = Intent(this, StoreProductsListActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    intent.putExtra("payment_completed","completed")
                    intent.putExtra("child_details",child as Serializable)
                    startActivity(intent)
                }
                finish()
            }
        }else{
            findViewById<CardView>(R.id.freeDeliveryLayout).visibility = View.GONE
        }

        // Every amount is formatted through IOUtils.getFormatedAmount with the loggedInUserId that
        // BaseActivity provides.
        findViewById<TextView>(R.id.deliveryCharges).setText(IOUtils.getFormatedAmount(context, checkOut.deliveryCharges, loggedInUserId))

        // Exact comparison: any nonzero fee, negative included, makes the row visible, and zero
        // leaves the layout's own visibility unchanged.
        if (checkOut.convenienceFee != 0.0){
            findViewById<TextView>(R.id.convenienceFee).visibility = View.VISIBLE
            findViewById<TextView>(R.id.convenienceFee).text = IOUtils.getFormatedAmount(context, checkOut.convenienceFee, loggedInUserId)
        }

        findViewById<TextView>(R.id.cardAmount).setText(IOUtils.getFormatedAmount(context, checkOut.cartAmount, loggedInUserId))
        findViewById<TextView>(R.id.totalAmount).setText(IOUtils.getFormatedAmount(context, checkOut.totalAmount, loggedInUserId))
        // Tax of zero or less hides the line; a tax of 12.5 shows as "(Including estimated GST: "
        // plus the formatted 12.5 and ")".
        if (checkOut.tax > 0.0) {
            findViewById<TextView>(R.id.gstText).setText(
                "(Including estimated GST: " + IOUtils.getFormatedAmount(
                    context,
                    checkOut.tax,
                    loggedInUserId
                ) + ')'
            )
            findViewById<TextView>(R.id.gstText).visibility = View.VISIBLE
        }else{
            findViewById<TextView>(R.id.gstText).visibility = View.GONE
        }
        findViewById<MaterialButton>(R.id.proceedToPay).setOnClickListener {
            // The dialog receives only the order id, and the chosen gateway comes back through
            // onPaymentGatewayRowClicked.
            val dialog = PaymentGatewaysDialog.newInstanceForStorePayment(checkOut.orderId)
            dialog.show(supportFragmentManager, "PaymentGatewaysDialog")
        }
    }

    private fun directToSelectedGateway(selectedGateWay: UserResponse.PaymentGatewaysV2) {
        // Matching ignores case, so "razorpay" selects RazorPay; any other name, empty included,
        // goes to the web view with that gateway's URLs.
        if (selectedGateWay.paymentGateway.equals("Citrus", true)) {
            callCitrusPaymentGateway(checkOut)
        } else if (selectedGateWay.paymentGateway.equals("ATOM", true)) {
            callAtomPaymentGateway(checkOut)
        } else if (selectedGateWay.paymentGateway.equals("RazorPay", true)) {
            callRazorPayPaymentGateway(checkOut)
        } else {
            callPaymentGatewayWebView(checkOut, selectedGateWay)
        }
    }

    override fun onPaymentGatewayRowClicked(gateway: UserResponse.PaymentGatewaysV2) {
        directToSelectedGateway(gateway)
    }

    private fun callCitrusPaymentGateway(data: CheckOut) {
        val intent = Intent(context, PaymentActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // Citrus gets separate fields, with the order id under tag_ids, while the Atom and
        // RazorPay launches put the whole CheckOut under tag_ids.
        intent.putExtra("deliverTo", data.deliverTo)
        intent.putExtra("child_details", child as Serializable)
        intent.putExtra("tax", data.tax)
        intent.putExtra("total_price", data.price)
        intent.putExtra("tag_ids", data.orderId)
        startActivity(intent)
    }

    private fun callPaymentGatewayWebView(
        checkout: CheckOut,
        gateway: UserResponse.PaymentGatewaysV2
    ) {
        val intent = Intent(context, GatewayWebViewActivity::class.java)
        // The web view gets a fixed tag_ids of "1", the gateway name and both URLs, and the order
        // id as a string under storeProducts.
        intent.putExtra("tag_ids", "1")
        intent.putExtra("PaymentGateway", gateway.paymentGateway)
        intent.putExtra("returnUrl", gateway.returnUrl)
        intent.putExtra("Url", gateway.webUrl)
        intent.putExtra("child_details", child as Serializable)
        intent.putExtra("storeProducts", checkout.orderId.toString())
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        context.startActivity(intent)
    }

    private fun callAtomPaymentGateway(checkOut: CheckOut) {
        val intent = Intent(context, AtomPaymentGatewayActivity::class.java)
        intent.putExtra("child_details", child as Serializable)
        intent.putExtra("tag_ids", checkOut)
        // Atom and RazorPay receive identical extras, with WhichScreen set to Store.
        intent.putExtra("WhichScreen", "Store")
        context.startActivity(intent)
    }

    private fun callRazorPayPaymentGateway(checkOut: CheckOut) {
        val intent = Intent(context, RazorPaymentGatewayActivity::class.java)
        intent.putExtra("child_details", child as Serializable)
        intent.putExtra("tag_ids", checkOut)
        intent.putExtra("WhichScreen", "Store")
        context.startActivity(intent)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow finishes the screen, and every item returns true, so all menu selections
        // count as consumed.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return true
    }
}
