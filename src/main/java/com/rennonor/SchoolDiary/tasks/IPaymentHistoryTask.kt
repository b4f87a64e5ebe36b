/*
 * Declares the suspend calls behind payment history: all transactions of a user, and the orders
 * for one child, each wrapped in a NullableResult.
 */
package com.rennonor.SchoolDiary.tasks

import com.rennonor.SchoolDiary.pojo.MyOrders
import com.rennonor.SchoolDiary.services.NullableResult
import com.rennonor.SchoolDiary.services.models.PaymentHistoryResponse

interface IPaymentHistoryTask {
    suspend fun getAllTransations(forUserId: Long): NullableResult<PaymentHistoryResponse>
    suspend fun getAllMyOrders(forUserId: Long, childId: Long): NullableResult<ArrayList<MyOrders>>
}
