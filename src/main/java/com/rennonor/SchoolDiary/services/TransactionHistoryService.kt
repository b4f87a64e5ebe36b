/*
 * Reads past payment transactions and the store orders for one child; the orders call names the
 * acting user in user-id and the child in the childId query.
 */
package com.rennonor.SchoolDiary.services

import com.rennonor.SchoolDiary.pojo.MyOrders
import com.rennonor.SchoolDiary.services.models.PaymentHistoryResponse

import java.util.ArrayList

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

interface TransactionHistoryService {

    /**
     * Sends no user-id header, so the transactions are those of the signed-in session.
     */
    @GET("transactions")
    fun getPreviousTransactions(): Call<PaymentHistoryResponse>

    @GET("store/myorders/")
    fun getAllMyOrders(@Header("user-id") forUserId: Long, @Query("childId") childId: Long): Call<ArrayList<MyOrders>>
}
