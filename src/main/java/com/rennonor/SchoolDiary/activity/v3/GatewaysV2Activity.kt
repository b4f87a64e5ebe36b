/*
 * Shows the payment gateways that a view model loads and hands the one the user picks back to the
 * calling activity as its result. onCreate reads the intent extras and starts a fees or store
 * request. It then observes the loading, gateways and error LiveData. Each gateways emission runs
 * createData, which either returns a lone gateway at once or opens a selection dialog. The
 * isFromFees flag, read once at startup, decides both which request is made and which extras go
 * into the result.
 */
package com.rennonor.SchoolDiary.activity.v3

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModelProviders

import com.rey.material.widget.ProgressView
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.activity.store.PaymentGatewaySelectionActivity
import com.rennonor.SchoolDiary.activity.v2.FeesActivity
import com.rennonor.SchoolDiary.adapter.SelectPaymentGatewayAdapter
import com.rennonor.SchoolDiary.pojo.UserResponse.PaymentGatewaysV2
import com.rennonor.SchoolDiary.viewmodels.GatewaysV2ViewModel

class GatewaysV2Activity : AppCompatActivity() {

    private lateinit var viewModel: GatewaysV2ViewModel
    /**
     * Replaced by every emission from viewModel.gateways and read only by createData, so it always
     * holds the latest list.
     */
    private lateinit var gateways: ArrayList<PaymentGatewaysV2>
    private  var isFromFees = false

    /**
     * Forwarded into the result only on the store path, never for fees.
     */
    private var vendorId = 0L
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gateways_v2)

        val toolbar = findViewById<Toolbar>(com.rennonor.npsdiary.R.id.toolbar)
        toolbar.title = toolbar.context.resources.getString(R.string.payment)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setHomeAsUpIndicator(R.drawable.btn_back)

        // Missing extras fall back to 0 and false.
        vendorId =  intent.getLongExtra("vendorId",0)

        val orderId =  intent.getLongExtra("orderId",0)

         isFromFees =  intent.getBooleanExtra("isFromFees",false)

        gateways = ArrayList()

        // Scoped to this activity, but the request below still runs on every onCreate, including
        // after a configuration change.
        viewModel =
            ViewModelProviders.of(this).get(GatewaysV2ViewModel::class.java)
        // The fees request passes 0 where the store request passes the orderId extra.
        if(isFromFees){
            viewModel.getPaymentGatewayForFees(AppRennonor.getLoggedInUserId(),0)
        }else{
            viewModel.getPaymentGatewayForStore(AppRennonor.getLoggedInUserId(),orderId,1)
        }

        // A null or false value hides and stops the spinner, the same as an explicit false.
        viewModel.loading.observe(
            this,
            { isLoading: Boolean? ->
                if (isLoading == true) {
                    findViewById<ProgressView>(R.id.progressView).start()
                    findViewById<ProgressView>(R.id.progressView).visibility = View.VISIBLE
                } else {
                    findViewById<ProgressView>(R.id.progressView).visibility = View.GONE
                    findViewById<ProgressView>(R.id.progressView).stop()
                }
            }
        )
        viewModel.gateways.observe(
            this,
            { g: ArrayList<PaymentGatewaysV2> ->
                 gateways = g
                 createData()
            }
        )
        // Every error hides the spinner and shows the same no-data toast, whatever the message is.
        viewModel.error.observe(
            this,
            { errorMessage: String? ->
                findViewById<ProgressView>(R.id.progressView).visibility = View.GONE
                findViewById<ProgressView>(R.id.progressView).stop()
                Toast.makeText(this,resources.getString(R.string.msg_no_data_found),Toast.LENGTH_SHORT).show()
            }
        )


    }

    // Several gateways: offer a choice; a single one is returned directly.
    // Unknown gateways are offered only when they have both a return and a web URL.
    private  fun  createData(){
        // Gateway names are compared case-insensitively. For example, [RazorPay, X with both URLs,
        // Y with no webUrl] gives a two-entry dialog (RazorPay logo, dummy image), and Y is
        // dropped.
        if(gateways.isNotEmpty() && gateways.size > 1){
            // These two lists grow together, so image i always belongs to gateway i in the
            // adapter.
            val filteredGateWays = ArrayList<PaymentGatewaysV2>()
            val paymentGatewayImages = ArrayList<Int>()
            for (i in 0..gateways.size - 1) {
                if(gateways[i].paymentGateway.equals("Citrus",true)){
                    filteredGateWays.add(gateways[i])
                    paymentGatewayImages.add(R.drawable.citruslogo)
                }else if(gateways[i].paymentGateway.equals("ATOM",true)){
                    filteredGateWays.add(gateways[i])
                    paymentGatewayImages.add(R.drawable.atomlogo)
                }else if(gateways[i].paymentGateway.equals("RazorPay",true)){
                    filteredGateWays.add(gateways[i])
                    paymentGatewayImages.add(R.drawable.razorpay_logo)
                }else if(gateways[i].paymentGateway.equals("PayPhi",true)){
                    filteredGateWays.add(gateways[i])
                    paymentGatewayImages.add(R.drawable.pay_phi)
                }else if(gateways[i].paymentGateway.equals("DirectPayOnline",true)){
                    filteredGateWays.add(gateways[i])
                    paymentGatewayImages.add(R.drawable.direct_pay_online)
                }else if(!gateways[i].returnUrl.isNullOrEmpty() && !gateways[i].webUrl.isNullOrEmpty()){
                     filteredGateWays.add(gateways[i])
                    paymentGatewayImages.add(R.drawable.gateway_dummy_image)
                }

            }

            // The dialog opens even if filtering left both lists empty.
            showAllGateWayDialog(filteredGateWays,paymentGatewayImages)
        }else if(gateways.size == 1){
            if(isFromFees){
                val intent = Intent(this,FeesActivity::class.java)
                intent.putExtra("selectedPaymentGateway", gateways[0])
                // setResult uses only the intent's extras, which the caller reads in
                // onActivityResult; the target class has no effect.
                setResult(RESULT_OK,intent)
                finish()
            }else {
                val intent = Intent(this,PaymentGatewaySelectionActivity::class.java)
                intent.putExtra("selectedPaymentGateway", gateways[0])
                intent.putExtra("vendorId", vendorId)
                setResult(RESULT_OK,intent)
                finish()
            }
        }
    }

    private fun showAllGateWayDialog(paymentGatewayNames:ArrayList<PaymentGatewaysV2>,paymentGatewayImages: ArrayList<Int>) {
        val alertDialog: AlertDialog
        val builder = AlertDialog.Builder(this)
        builder.setTitle(resources.getString(R.string.select_an_option))
        // Cancelling the dialog sets no result and leaves this activity open until the user goes
        // back.
        builder.setCancelable(true)
        val inflater = layoutInflater
        val dialogLayout: View = inflater.inflate(R.layout.simple_list_view, null)
        val listView = dialogLayout.findViewById<ListView>(R.id.listView)
        val adapter = SelectPaymentGatewayAdapter(this,paymentGatewayNames,paymentGatewayImages)
        listView.adapter = adapter
        builder.setView(dialogLayout)
        alertDialog = builder.create()
        // A tap builds the same result as the single-gateway branch, using the tapped adapter
        // item.
        listView.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
             if(isFromFees){
                 val intent = Intent(this,FeesActivity::class.java)
                 intent.putExtra("selectedPaymentGateway", adapter.getItem(position) as java.io.Serializable)
                 setResult(RESULT_OK,intent)
                 finish()
             }else {
                 val intent = Intent(this,PaymentGatewaySelectionActivity::class.java)
                 intent.putExtra("selectedPaymentGateway", adapter.getItem(position) as java.io.Serializable)
                 intent.putExtra("vendorId", vendorId)
                 setResult(RESULT_OK,intent)
                 finish()
             }
            // Dismissed after finish so the dialog window does not outlive the activity.
            alertDialog.dismiss()

        }
        alertDialog.show()
    }

    /**
     * Going up finishes without setResult, so the caller gets RESULT_CANCELED. The method returns
     * true for every item, so no item falls through to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return true
    }
}
