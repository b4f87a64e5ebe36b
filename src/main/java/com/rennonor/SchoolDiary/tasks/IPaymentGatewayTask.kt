/*
 * Declares the calls for paying fees through two gateways, Atom and RazorPay, and each gateway has
 * the same three calls. The first fetches a config note by type. The second fetches an app
 * configuration for the chosen fee detail ids and order id. The third is a suspend verification of
 * a payment. The two fetches report through an optional callback that takes a RetrofitResponse,
 * while verification returns a Result directly.
 */
package com.rennonor.SchoolDiary.tasks

import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.services.models.AtomAppConfigResponse
import com.rennonor.SchoolDiary.services.models.AtomPaymentVerify
import com.rennonor.SchoolDiary.services.models.AtomPaymentVerifyResponse
import com.rennonor.SchoolDiary.services.models.RazorPayAppConfigResponse
import com.rennonor.SchoolDiary.services.models.RazorPayPaymentVerify
import com.rennonor.SchoolDiary.services.models.RazorPaymentVerifyResponse
import com.rennonor.SchoolDiary.services.response.RetrofitResponse

interface IPaymentGatewayTask {
    fun getAtomConfigNote(forUserId: Long, type: Int, onComplete: ((RetrofitResponse<String, String>) -> Unit)?)
    fun getAtomAppConfig(forUserId: Long, feeDetailIds: String, orderId: Long, onComplete: ((RetrofitResponse<AtomAppConfigResponse, String>) -> Unit)?)
    suspend fun postAtomPaymentVerify(forUserId: Long, atomPaymentVerify: AtomPaymentVerify): Result<AtomPaymentVerifyResponse>
    fun getRazorPayAppConfig(forUserId: Long, feeDetailIds: String, orderId: Long, onComplete: ((RetrofitResponse<RazorPayAppConfigResponse, String>) -> Unit)?)
    fun getRazorPayConfigNote(forUserId: Long, type: Int, onComplete: ((RetrofitResponse<String, String>) -> Unit)?)
    suspend fun postRazorPaymentVerify(forUserId: Long, razorPayPaymentVerify: RazorPayPaymentVerify): Result<RazorPaymentVerifyResponse>
}
