/*
 * Fetches payment setup data for the Atom and RazorPay gateways and posts their payment
 * verifications through a Retrofit-built PaymentGatewayService. The config and note lookups return
 * at once: each launches a coroutine on the main dispatcher, awaits the call and reports through
 * an optional callback wrapped in a RetrofitResponse. The verification methods instead suspend and
 * hand the raw Result back to the caller. Every method creates its own service proxy from the
 * shared Retrofit instance, so calls can be made in any order.
 */
package com.rennonor.SchoolDiary.tasks

import com.rennonor.SchoolDiary.services.PaymentGatewayService
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.services.awaitResult
import com.rennonor.SchoolDiary.services.models.AtomAppConfigResponse
import com.rennonor.SchoolDiary.services.models.AtomConfigNoteResponse
import com.rennonor.SchoolDiary.services.models.AtomPaymentVerify
import com.rennonor.SchoolDiary.services.models.AtomPaymentVerifyResponse
import com.rennonor.SchoolDiary.services.models.RazorPayAppConfigResponse
import com.rennonor.SchoolDiary.services.models.RazorPayConfigNoteResponse
import com.rennonor.SchoolDiary.services.models.RazorPayPaymentVerify
import com.rennonor.SchoolDiary.services.models.RazorPaymentVerifyResponse
import com.rennonor.SchoolDiary.services.response.RetrofitResponse
import com.rennonor.SchoolDiary.util.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import retrofit2.Retrofit

/**
 * The Retrofit instance is the only state held, and nothing from one call is kept for the next.
 */
class PaymentGatewayTask(val retrofit: Retrofit) : IPaymentGatewayTask {
    override fun getAtomConfigNote(forUserId: Long, type: Int, onComplete: ((RetrofitResponse<String, String>) -> Unit)?) {
        val apiService = retrofit.create(PaymentGatewayService::class.java)
        // Launching on Dispatchers.Main means the callback is invoked on the main thread, and the
        // method itself returns before the request finishes.
        GlobalScope.launch(Dispatchers.Main) {
            // awaitResult suspends the coroutine rather than blocking the main thread; every
            // non-Ok result falls into the else branch alike.
            val result : Result<AtomConfigNoteResponse> = apiService.getAtomConfigNote(forUserId, type).awaitResult()
            if (result is Result.Ok) {
                val studentFee : AtomConfigNoteResponse = result.value
                onComplete?.let {
                    // Only the note's message text is forwarded, with a null error slot, so the
                    // caller never sees the rest of the response.
                    it(RetrofitResponse(true, studentFee.message, null))
                }
                // Logging runs after the callback, so log order trails whatever the callback does.
                Logger.logger("AtomNote = $studentFee")
            }
            else {
                onComplete?.let {
                    // On failure the caller gets false, null data and fixed text, so the reason
                    // carried by the non-Ok Result is dropped here.
                    it(RetrofitResponse(false, null, "Error occured"))
                }
            }
        }
    }

    /**
     * feeDetailIds and orderId are passed to the service unchanged; this method does no formatting
     * or checking of them.
     */
    override fun getAtomAppConfig(forUserId: Long, feeDetailIds: String, orderId: Long, onComplete: ((RetrofitResponse<AtomAppConfigResponse, String>) -> Unit)?) {
        val apiService = retrofit.create(PaymentGatewayService::class.java)
        GlobalScope.launch(Dispatchers.Main) {
            val result : Result<AtomAppConfigResponse> = apiService.getAtomAppConfig(forUserId, feeDetailIds, orderId).awaitResult()
            if (result is Result.Ok) {
                val studentFee : AtomAppConfigResponse = result.value
                onComplete?.let {
                    // Unlike the note lookups, the whole config response object goes to the
                    // callback.
                    it(RetrofitResponse(true, studentFee, null))
                }
                Logger.logger("AtomAppConfig = $studentFee")
            }
            else {
                onComplete?.let {
                    it(RetrofitResponse(false, null, "Error occured"))
                }
            }
        }
    }

    /**
     * No coroutine is launched and nothing is logged; the caller's context runs the request and
     * receives the Result as is.
     */
    override suspend fun postAtomPaymentVerify(forUserId: Long, atomPaymentVerify: AtomPaymentVerify): Result<AtomPaymentVerifyResponse> {
        val apiService = retrofit.create(PaymentGatewayService::class.java)
        val result : Result<AtomPaymentVerifyResponse> = apiService.postAtomPaymentVerify(forUserId, atomPaymentVerify).awaitResult()
        return result
    }

    /**
     * Same callback flow as getAtomAppConfig, but against the RazorPay endpoint.
     */
    override fun getRazorPayAppConfig(forUserId: Long, feeDetailIds: String, orderId: Long, onComplete: ((RetrofitResponse<RazorPayAppConfigResponse, String>) -> Unit)?) {
        val apiService = retrofit.create(PaymentGatewayService::class.java)
        GlobalScope.launch(Dispatchers.Main) {
            val result : Result<RazorPayAppConfigResponse> = apiService.getRazorAppConfig(forUserId, feeDetailIds, orderId).awaitResult()
            if (result is Result.Ok) {
                val studentFee : RazorPayAppConfigResponse = result.value
                onComplete?.let {
                    it(RetrofitResponse(true, studentFee, null))
                }
                Logger.logger("RazorPayAppConfig = $studentFee")
            }
            else {
                onComplete?.let {
                    it(RetrofitResponse(false, null, "Error occurred"))
                }
            }
        }
    }

    override fun getRazorPayConfigNote(forUserId: Long, type: Int, onComplete: ((RetrofitResponse<String, String>) -> Unit)?) {
        val apiService = retrofit.create(PaymentGatewayService::class.java)
        GlobalScope.launch(Dispatchers.Main) {
            val result : Result<RazorPayConfigNoteResponse> = apiService.getRazorPayConfigNote(forUserId, type).awaitResult()
            if (result is Result.Ok) {
                val studentFee : RazorPayConfigNoteResponse = result.value
                onComplete?.let {
                    // As with the Atom note, only the message string reaches the callback.
                    it(RetrofitResponse(true, studentFee.message, null))
                }
                Logger.logger("RazorNote = $studentFee")
            }
            else {
                onComplete?.let {
                    it(RetrofitResponse(false, null, "Error occurred"))
                }
            }
        }
    }

    /**
     * Runs in the caller's coroutine, logs the outcome, then returns the same Result whether it
     * succeeded or not.
     */
    override suspend fun postRazorPaymentVerify(forUserId: Long, razorPayPaymentVerify: RazorPayPaymentVerify): Result<RazorPaymentVerifyResponse> {
        val apiService = retrofit.create(PaymentGatewayService::class.java)
        val result =  apiService.postRazorPaymentVerify(forUserId, razorPayPaymentVerify).awaitResult()
        if (result is Result.Ok) {
            val response = result.value
            Logger.logger("RazorNote OK= $response")
        }
        else {
            // The whole non-Ok Result is logged, since no value can be pulled from it.
            Logger.logger("RazorNote ERROR= $result")
        }
        return result
    }

}
