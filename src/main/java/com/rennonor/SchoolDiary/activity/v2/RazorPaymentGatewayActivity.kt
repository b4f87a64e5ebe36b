/*
 * Reads a child and either a store checkout or a list of fee payments from the launching intent,
 * shows the total, and asks the view model for a Razorpay configuration for that order or those
 * fees. When a good configuration arrives, the transaction amount and payment detail id are kept
 * and the response is passed to the view model's setupRazorPayment. Razorpay then reports back
 * through onPaymentSuccess or onPaymentError. On success, a coroutine on the main thread verifies
 * the payment and either opens ThankYouPaymentActivity or shows a dialog that closes the screen.
 * The screen extra (null for fees, "Store" for orders) picks the branch at each step.
 */
package com.rennonor.SchoolDiary.activity.v2

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.razorpay.PaymentResultListener
import com.rey.material.widget.ProgressView
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.activity.BaseActivity
import com.rennonor.SchoolDiary.pojo.CheckOut
import com.rennonor.SchoolDiary.pojo.Child
import com.rennonor.SchoolDiary.pojo.Payment
import com.rennonor.SchoolDiary.services.models.RazorPayConfigStatus
import com.rennonor.SchoolDiary.services.models.RazorPaymentVerifyStatus
import com.rennonor.SchoolDiary.util.Constants
import com.rennonor.SchoolDiary.util.Logger
import com.rennonor.SchoolDiary.viewmodels.RazorPaymentGatewayViewModel
import com.rennonor.SchoolDiary.toJson

import java.io.Serializable
import java.util.ArrayList

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

/**
 * Pays fees or store orders through Razorpay.
 */
class RazorPaymentGatewayActivity : BaseActivity(), PaymentResultListener, CoroutineScope {
    /**
     * Holds this activity; used for resources, toasts, dialogs and intents.
     */
    private lateinit var context: Context

    private lateinit var btnPay: Button
    private lateinit var progressView: ProgressView
    /**
     * Null means the fees flow and "Store" means the store flow; any other value matches neither
     * branch, so no title is set and nothing is fetched.
     */
    private var screen: String? = null
    private lateinit var selectedChild: Child
    private lateinit var container: RelativeLayout
    private lateinit var tvAmount: TextView
    private lateinit var tvTaxCharges: TextView

    /**
     * The Main dispatcher lets launched blocks update views directly, and the SupervisorJob keeps
     * one failing child from cancelling the scope.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + sJob

    val sJob: Job = SupervisorJob()

    /**
     * Sum of the selected fee amounts; stays 0.0 in the store flow.
     */
    private var amount = 0.0
    private lateinit var paymentList: ArrayList<Payment>
    private lateinit var paymentIdsString: String
    /**
     * Ids joined without brackets or spaces, e.g. ids 12 and 34 give "[12, 34]", then "[12,34]",
     * then "12,34".
     */
    private lateinit var paymentIds: String
    /**
     * Set from the configuration response and sent back unchanged when the payment is verified.
     */
    private lateinit var amountString: String
    private lateinit var paymentDetailId: String
    /**
     * Set to true before verification starts, so the null-response branch picks its message from
     * the screen.
     */
    private var isRazorSuccess: Boolean = false

    // Store
    private lateinit var checkOut: CheckOut

    private lateinit var razorPaymentGatewayViewModel: RazorPaymentGatewayViewModel

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.razor_payment_gateway_activity)
        context = this

        razorPaymentGatewayViewModel =
            ViewModelProviders.of(this)[RazorPaymentGatewayViewModel::class.java]

        // Any error from the view model shows a toast and closes the screen.
        razorPaymentGatewayViewModel.error.observe(this, Observer { error -> Toast.makeText(context, error, Toast.LENGTH_SHORT).show(); finish() })
        razorPaymentGatewayViewModel.taxChargesText.observe(this, Observer { taxChargesText -> tvTaxCharges.text = taxChargesText })
        // The response is assumed non-null here; an Error status ends in the failure dialog, which
        // closes the activity.
        razorPaymentGatewayViewModel.razorConfig.observe(this, Observer { response ->
            if (response!!.status == RazorPayConfigStatus.Error) {
                if (screen != null)
                    showAlertDialogForPaymentFail(resources.getString(R.string.payment_gateway_pay_success_but_api_fail_message))
                else
                    showAlertDialogForPaymentFail(resources.getString(R.string.payment_gateway_pay_success_but_api_fail_message))
            } else {
                // The amount and id are stored before setup because onPaymentSuccess reads them;
                // exceptions are only logged through the view model.
                try {
                    amountString = response.transactionAmount
                    paymentDetailId = response.paymentId
                    razorPaymentGatewayViewModel.setupRazorPayment(context, response)
                }
                catch (e: Exception) { razorPaymentGatewayViewModel.rLog("${e.message}") }
            }
        })

        // initViews must run first because it sets screen, checkOut and paymentIds, which initData
        // reads; the observers above are registered before any fetch.
        initViews()
        initData()
    }

    private fun initData() {
        if (screen != null) {
            if (screen == "Store")
                // Store orders send type 1 with "0" as the id list and the order id; fees send
                // type 0 with the joined fee ids and 0 as the order id.
                razorPaymentGatewayViewModel.fetchRazorPayConfigNote(loggedInUserId, 1, "0", checkOut.orderId)
        } else razorPaymentGatewayViewModel.fetchRazorPayConfigNote(loggedInUserId, 0, paymentIds, 0)
    }

    private fun initViews() {
        val toolbar = findViewById<Toolbar>(com.rennonor.npsdiary.R.id.toolbar)
        //* checkout details
        screen = intent.getSerializableExtra("WhichScreen") as? String
        selectedChild =
            intent.getSerializableExtra("child_details") as Child
        container = findViewById(R.id.container)
        progressView = findViewById(com.rennonor.npsdiary.R.id.progressView)
        btnPay = findViewById(R.id.btnPay)
        tvTaxCharges = findViewById(R.id.tvTaxCharges)
        tvAmount = findViewById(R.id.tvAmount)
        // The spinner started here is stopped only by the payment callbacks in this class.
        progressView.visibility = View.VISIBLE
        progressView.start()

        if (screen != null) {
            if (screen == "Store") {
                toolbar.title = context.resources.getString(R.string.store)
                toolbar.subtitle = selectedChild.fullName
                checkOut = intent.getSerializableExtra("tag_ids") as CheckOut

                // The total label is set only for a non-zero price.
                if (checkOut.price != 0.0) {
                    tvAmount.text = (context.resources
                        .getString(R.string.total_amount) + " " + "₹"
                            + checkOut.price)
                }
            }
        } else {
            toolbar.title = context.resources.getString(R.string.fees)
            toolbar.subtitle = selectedChild.fullName
            paymentList =
                intent.getSerializableExtra("fees_option") as ArrayList<Payment>
            val paymentId = ArrayList<Long>()
            // Adds up the amounts and collects the ids, e.g. fees of 500.0 and 250.0 give amount
            // 750.0.
            for (i in paymentList.indices) {
                val payment = paymentList[i]
                amount += payment.amount
                paymentId.add(payment.id)
            }
            paymentIdsString = paymentId.toString()
            if (!paymentIdsString.isBlank()) {
                paymentIdsString = paymentIdsString.replace("\\s+".toRegex(), "")
                paymentIds = paymentIdsString.substring(
                    1,
                    paymentIdsString.length - 1
                )
            }
            Logger.logger("paymentIdsString : $paymentIds amount = $amount")
            // As in the store branch, a zero total leaves the label unchanged.
            if (amount != 0.0) {
                tvAmount.text = (context.resources.getString(R.string.total_amount)
                        + " " + "₹" + amount)
            }
        }

        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        // The back arrow is handled as android.R.id.home in onOptionsItemSelected.
        actionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.btn_back)
    }

    /**
     * The name of the function has to be
     * onPaymentSuccess
     * Wrap your code in try catch, as shown, to ensure that this method runs correctly
     */
    override fun onPaymentSuccess(razorpayPaymentID: String) {

        // Hides the payment form and shows the spinner while the server verifies the payment.
        progressView.start()
        progressView.visibility = View.VISIBLE
        container.visibility = View.GONE
        try {
            Logger.logger("razorpayPaymentID = $razorpayPaymentID")
        } catch (e: Exception) {
            Log.e("tagSuccess", "Exception in onPaymentSuccess", e)
        }

        isRazorSuccess = true
        // Runs on the main thread; onDestroy cancels it if the activity goes away first.
        launch {
            val response = razorPaymentGatewayViewModel.razorPaymentVerify(loggedInUserId, amountString, razorpayPaymentID, paymentDetailId)
            Logger.logger("response = ${if (response != null) toJson(response) else null}")
            progressView.stop()
            progressView.visibility = View.GONE
            if (response != null) {
                if (response.status == RazorPaymentVerifyStatus.Success) {
                    // The thank-you screen gets the child and transaction id; store payments add
                    // the order id and "Store" under tag_ids, while fees put the literal string
                    // "null" there.
                    val i = Intent(context, ThankYouPaymentActivity::class.java)
                    i.putExtra("child_details", selectedChild as Serializable)

                    if (screen != null) {
                        if (screen == "Store") {
                            i.putExtra("fees_payment_id", checkOut.orderId)
                            i.putExtra("tag_ids", "Store")
                        }
                    } else i.putExtra("tag_ids", "null")

                    // CLEAR_TOP with SINGLE_TOP reuses an existing ThankYouPaymentActivity in the
                    // task and removes activities above it.
                    i.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    i.putExtra(Constants.TRANSACTIONID, razorpayPaymentID)
                    startActivity(i)

                    // Returning keeps the failure dialog below from showing after a verified
                    // payment.
                    finish()
                    return@launch
                }
                // A non-success status shows the server's message, or a generic failure text when
                // it is null.
                showAlertDialogForPaymentFail(response.message ?: getString(R.string.atom_payment_failed))
            } else {
                // With no response, the user is told that the payment went through but could not
                // be confirmed, worded for store or fees.
                if (isRazorSuccess) {
                    if (screen != null) {
                        if (screen == "Store")
                            showAlertDialogForPaymentFail(resources.getString(R.string.payment_gateway_success_but_our_api_fail_message_for_store))
                    } else showAlertDialogForPaymentFail(resources.getString(R.string.payment_gateway_success_but_our_api_fail_message_for_fees))
                } else showAlertDialogForPaymentFail(getString(R.string.atom_payment_failed))
            }
        }
    }

    /**
     * The name of the function has to be
     * onPaymentError
     * Wrap your code in try catch, as shown, to ensure that this method runs correctly
     */
    override fun onPaymentError(code: Int, response: String) {
        // Every error code shows the same cancellation dialog; the code and response only go to
        // the log.
        container.visibility = View.GONE

        try {
            showAlertDialogForPaymentFail("Transaction cancelled!")
            Log.e(
                "tagFailed",
                "onPaymentErrorException in onPaymentError $code $response"
            )
        } catch (e: Exception) {
            Log.e("tagFailed", "Exception in onPaymentError", e)
        }
        progressView.visibility = View.GONE
        progressView.stop()
    }

    /**
     * Show AlertDialog when Payment Gateway success or fail
     *
     * @param message
     */
    private fun showAlertDialogForPaymentFail(message: String) {
        val builder = AlertDialog.Builder(context)
        // Not cancelable, so only OK dismisses it, and OK also finishes the activity; every
        // failure path therefore ends the screen.
        builder.setCancelable(false)
        builder.setTitle(context.resources.getString(R.string.app_name))
        builder.setMessage(message)
        builder.setPositiveButton(
            context.resources.getString(R.string.ok)
        ) { dialog, id ->
            dialog.cancel()
            finish()
        }
        builder.show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Take appropriate action for each action item click
        when (item.itemId) {
            // Returns true for every item, including ones not handled here.
            android.R.id.home -> finish()
            else -> {
            }
        }
        return true
    }

    override fun onDestroy() {
        // Cancels a pending verification so its block cannot touch views after destruction; sJob
        // itself stays active.
        sJob.cancelChildren()
        super.onDestroy()
    }

}
