/*
 * Declares two parallel sets of payment calls, one under atom paths and one under razorpay paths,
 * each with a note call, an app-config call and a verify call. The app config supplies the values
 * needed to start a payment, and the verify call posts the gateway's result for the server to
 * confirm. Every call names the acting user in user-id.
 */
package com.rennonor.SchoolDiary.services

import com.rennonor.SchoolDiary.services.models.AtomAppConfigResponse
import com.rennonor.SchoolDiary.services.models.AtomConfigNoteResponse
import com.rennonor.SchoolDiary.services.models.AtomPaymentVerify
import com.rennonor.SchoolDiary.services.models.AtomPaymentVerifyResponse
import com.rennonor.SchoolDiary.services.models.RazorPayAppConfigResponse
import com.rennonor.SchoolDiary.services.models.RazorPayConfigNoteResponse
import com.rennonor.SchoolDiary.services.models.RazorPayPaymentVerify
import com.rennonor.SchoolDiary.services.models.RazorPaymentVerifyResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface PaymentGatewayService {

    /**
     * type is sent as a number in the query, and the server decides which note it picks.
     */
    @GET("paymentgateway/atom/note")
    fun getAtomConfigNote(@Header("user-id") forUserId: Long, @Query("type") type: Int): Call<AtomConfigNoteResponse>

    /**
     * feeDetailIds is sent as given, e.g. "12,13"; orderId is the store order, 0 for fees.
     */
    @GET("paymentgateway/atom/appconfig")
    fun getAtomAppConfig(@Header("user-id") forUserId: Long, @Query("feeDetailIds") feeDetailIds: String, @Query("orderId") orderId: Long): Call<AtomAppConfigResponse>

    @POST("paymentgateway/atom/verify")
    fun postAtomPaymentVerify(@Header("user-id") forUserId: Long, @Body atomPaymentVerify: AtomPaymentVerify): Call<AtomPaymentVerifyResponse>

    /**
     * Takes the same feeDetailIds and orderId as the atom app-config call, so a caller can use
     * either gateway with the same arguments.
     */
    @GET("paymentgateway/razorpay/appconfig")
    fun getRazorAppConfig(@Header("user-id") forUserId: Long, @Query("feeDetailIds") feeDetailIds: String, @Query("orderId") orderId: Long): Call<RazorPayAppConfigResponse>

    @GET("paymentgateway/razorpay/note")
    fun getRazorPayConfigNote(@Header("user-id") forUserId: Long, @Query("type") type: Int): Call<RazorPayConfigNoteResponse>

    @POST("paymentgateway/razorpay/verify")
    fun postRazorPaymentVerify(@Header("user-id") forUserId: Long, @Body razorPayPaymentVerify: RazorPayPaymentVerify): Call<RazorPaymentVerifyResponse>
}
