/*
 * Fetches payment history and the user's orders through TransactionHistoryService, with a new
 * client created on every call. Each method issues its request twice. One copy runs in a detached
 * GlobalScope coroutine on the main dispatcher, only to log the response. The other is awaited in
 * the caller's suspend context and returned as a NullableResult. The two responses are
 * independent, so what is logged may differ from what is returned, and the log may appear before
 * or after the method returns.
 */
package com.rennonor.SchoolDiary.tasks

import com.rennonor.SchoolDiary.pojo.MyOrders
import com.rennonor.SchoolDiary.services.NullableResult
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.services.TransactionHistoryService
import com.rennonor.SchoolDiary.services.awaitResult
import com.rennonor.SchoolDiary.services.awaitResultNullable
import com.rennonor.SchoolDiary.services.models.PaymentHistoryResponse
import com.rennonor.SchoolDiary.util.Logger
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import retrofit2.Retrofit

class PaymentHistoryTask(val retrofit: Retrofit) : IPaymentHistoryTask {


    override suspend fun getAllTransations(
        forUserId: Long,
    ): NullableResult<PaymentHistoryResponse> {
        val client = retrofit.create(TransactionHistoryService::class.java);

        // Logs the response from its own request; the returned result comes from a second request
        GlobalScope.launch(Dispatchers.Main, start = CoroutineStart.DEFAULT) {
            val result = client.getPreviousTransactions().awaitResult()
            if (result is Result.Ok) {
                Logger.logger("Dev Data :- ${result.value}")
            } else {
                // Unlike getAllMyOrders, this path also logs the failed result.
                Logger.logger("Dev Data Error:-${result}")
            }
        }
        // The launch above returns at once, so this awaited request alone decides how long the
        // caller suspends.
        return client.getPreviousTransactions().awaitResultNullable()
    }

    override suspend fun getAllMyOrders(forUserId: Long, childId: Long): NullableResult<ArrayList<MyOrders>> {
        val client = retrofit.create(TransactionHistoryService::class.java);

        // Logs the response from its own request; the returned result comes from a second request
        GlobalScope.launch(Dispatchers.Main, start = CoroutineStart.DEFAULT) {
            // Only success is logged here; a failed logging request is silent.
            val result = client.getAllMyOrders(forUserId,childId).awaitResult()
            if (result is Result.Ok) {
                Logger.logger("Dev Data :- ${result.value}")
            }
        }
        // Both forUserId and childId are passed through, so the orders are scoped to that child.
        return client.getAllMyOrders(forUserId,childId).awaitResultNullable()
    }
}
