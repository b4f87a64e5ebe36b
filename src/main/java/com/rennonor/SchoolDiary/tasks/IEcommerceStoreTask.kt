/*
 * Declares the store operations: listing vendors, categories and paged products, resolving
 * addresses, verifying checkout and loading payment gateways. Most of them suspend and return a
 * Result wrapper. The category and product getters return plain lists instead, and
 * getAllStoreCategories does not suspend.
 */
package com.rennonor.SchoolDiary.tasks

import com.rennonor.SchoolDiary.pojo.StoreCategory
import com.rennonor.SchoolDiary.pojo.StoreLink
import com.rennonor.SchoolDiary.pojo.StoreProduct
import com.rennonor.SchoolDiary.pojo.StoreVendor
import com.rennonor.SchoolDiary.pojo.UserResponse
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.services.models.CheckOutStatus
import com.rennonor.SchoolDiary.services.models.StoreType
import com.rennonor.SchoolDiary.services.models.ZeroCostProductCheckoutRequest

import java.util.ArrayList

interface IEcommerceStoreTask {
   suspend fun getVendors(forUserId: Long,childId: Long): Result<ArrayList<StoreVendor>>
   /**
    * This call does not suspend and returns a plain list, unlike saveStoreCategoeries, which takes
    * the same ids and returns a Result.
    */
   fun getAllStoreCategories(forUserId: Long, vendorId: Long, childId: Long) : ArrayList<StoreCategory>
   /**
    * Takes the same ids and page number as getStoreProducts, plus a query string.
    */
   suspend fun getStoreProductsBySearch(forUserId: Long, childId: Long, vendorId: Long, categoryId: Long, pageNumber: Int, query: String) : ArrayList<StoreProduct>
   suspend fun getStoreProducts(forUserId: Long, childId: Long, vendorId: Long, categoryId: Long, pageNumber: Int) : ArrayList<StoreProduct>
    suspend fun saveStoreCategoeries(forUserId: Long, vendorId: Long, childId: Long): Result<ArrayList<StoreCategory>>
    suspend fun getStoreLinkProduct(forUserId: Long,productId: Long): Result<StoreLink>
    suspend fun addressVerification(forUserId: Long,vendorId: Long, country:String, state: String, city: String, zipCode: String): Result<Boolean>
    suspend fun checkoutVerifyRequest(forUserId: Long, vendorId: Long, checkoutRequest: ZeroCostProductCheckoutRequest): Result<CheckOutStatus>

    suspend fun getPaymentGateways(forUserId: Long, type: Int, orderId: Long,): Result<ArrayList<UserResponse.PaymentGatewaysV2>>
    /**
     * The location lookups each take one more field: getStates needs a country, getCities adds a
     * state, and getPinCodes adds a city. reverseZipCode goes the other way, from a zip code to a
     * list of addresses.
     */
    suspend fun getPinCodes(forUserId: Long, vendorId: Long, country:String, state: String, city: String): Result<ArrayList<String>>
    suspend fun getCities(forUserId: Long, vendorId: Long, country:String, state: String): Result<ArrayList<String>>
    suspend fun getStates(forUserId: Long, vendorId: Long, country:String): Result<ArrayList<String>>
    suspend fun reverseZipCode(forUserId: Long, vendorId: Long, country:String, zipCode: String): Result<ArrayList<UserResponse.Address>>
    suspend fun getStoreType(forUserId: Long, childId: Long, vendorId1: Long): Result<StoreType>
    /**
     * Works like getPaymentGateways but takes no order id.
     */
    suspend fun getPaymentGatewaysForFees(forUserId: Long, type: Int): Result<ArrayList<UserResponse.PaymentGatewaysV2>>

}
