/*
 * Drives a Razorpay fee payment: it fetches a tax and charges note, then the checkout config,
 * opens Razorpay checkout and verifies the payment with the server. fetchRazorPayConfigNote is the
 * entry point, and it calls fetchRazorAppConfig only when the note succeeds, so the config never
 * arrives without the note first. Results and failures are posted to three LiveData holders that
 * exist only after their getters are read. Observers must therefore subscribe before the fetch, or
 * the posts are lost. Verification is a suspend call that returns the server reply or null.
 */
package com.rennonor.SchoolDiary.viewmodels

import android.app.Activity
import android.app.Application
import android.content.Context

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.razorpay.Checkout
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.services.models.RazorPayAppConfigResponse
import com.rennonor.SchoolDiary.services.models.RazorPayPaymentVerify
import com.rennonor.SchoolDiary.services.models.RazorPaymentVerifyResponse
import com.rennonor.SchoolDiary.tasks.IPaymentGatewayTask
import com.rennonor.SchoolDiary.toJson
import com.rennonor.SchoolDiary.util.Logger

import org.json.JSONObject

class RazorPaymentGatewayViewModel(application: Application) : AndroidViewModel(application) {
    private val paymentGatewayTask: IPaymentGatewayTask = (application as AppRennonor).dataTasksComponent.paymentGatewayTask
    private var _razorConfig: MutableLiveData<RazorPayAppConfigResponse>? = null
    private var _taxChargesText: MutableLiveData<String>? = null
    private var _error: MutableLiveData<String>? = null

    /**
     * Created lazily with no initial value, so observers get nothing until a config is posted.
     */
    val razorConfig: LiveData<RazorPayAppConfigResponse>
        get() {
            if (_razorConfig == null) {
                _razorConfig = MutableLiveData()
            }
            return _razorConfig!!
        }

    val taxChargesText: LiveData<String>
        get() {
            if (_taxChargesText == null) {
                _taxChargesText = MutableLiveData()
            }
            return _taxChargesText!!
        }

    val error: LiveData<String>
        get() {
            if (_error == null) {
                _error = MutableLiveData()
            }
            return _error!!
        }

    fun fetchRazorPayConfigNote(forUserId: Long, type: Int, feeDetailIds: String, orderId: Long) {
        paymentGatewayTask.getRazorPayConfigNote(forUserId, type) { response ->
            if (response.isSuccess) {
                _taxChargesText?.postValue(response.result)
                fetchRazorAppConfig(forUserId, feeDetailIds, orderId)
            } else {
                _error?.postValue(response.error)
            }
        }
    }

    private fun fetchRazorAppConfig(forUserId: Long, feeDetailIds: String, orderId: Long) {
        // A blank feeDetailIds together with orderId 0 means the request names no fee. This is
        // reported to Crashlytics and a generic error is posted.
        if (feeDetailIds.isBlank() && orderId == 0L) {
            FirebaseCrashlytics.getInstance().recordException(Throwable("Both feeDetailId and orderId is null"))
            _error?.postValue("Something went wrong")
        }
        Logger.logger("feeDetailId = $feeDetailIds")
        Logger.logger("orderId = $orderId")
        paymentGatewayTask.getRazorPayAppConfig(forUserId, feeDetailIds, orderId) { response ->
            if (response.isSuccess && response.result != null) {
                _razorConfig?.postValue(response.result)
            } else {
                _error?.postValue(response.error)
            }
        }
    }

    suspend fun razorPaymentVerify(forUserId: Long, amount: String, razorPayResponseId: String, paymentDetailId: String): RazorPaymentVerifyResponse? {
        val model = RazorPayPaymentVerify()
        model.razorPayResponseId = razorPayResponseId
        model.paymentDetailId = paymentDetailId
        model.amount = amount

        Logger.logger("razorPaymentVerify = ${model.toJson()}")
        val result = paymentGatewayTask.postRazorPaymentVerify(forUserId, model)
        // Any non-Ok result becomes null, so callers must treat null as a failed verification.
        return if (result is Result.Ok) result.value else null
    }

    /**
     * Opens Razorpay's checkout for the fetched config. The amount goes in paise, so "250.5" is
     * sent as 25050. The result comes back to the activity's PaymentResultListener.
     */
    fun setupRazorPayment(context: Context, config: RazorPayAppConfigResponse) {
        val checkout = Checkout()
        checkout.setKeyID(config.merchantKeyId)
        val options = JSONObject()
        options.put("name", config.merchantName)
        options.put("description", config.description)
        options.put("currency", config.transactionCurrency)
        options.put("amount", Math.round(config.transactionAmount.toDouble() * 100))
        // The config's paymentId travels in the checkout notes alongside the order.
        options.put("notes", JSONObject().put("paymentId", config.paymentId))
        // The context must be an Activity. Any other Context makes this cast throw a
        // ClassCastException.
        checkout.open(context as Activity, options)
    }

    /**
     * Prefixes each message with "RazorPay: " so payment log lines can be told apart.
     */
    fun rLog(message: String) {
        Logger.logger("RazorPay: $message")
    }
}
