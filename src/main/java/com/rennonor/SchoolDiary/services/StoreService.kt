/*
 * Declares the Retrofit endpoints behind the store: vendors and categories, paged product browsing
 * and search, cart changes, step-by-step address lookups, payment-gateway lookups and zero-cost
 * checkout. Each method only builds a Call, and nothing is sent until the caller runs it. Every
 * method except getStoreLinkProduct sends the acting user's id in the user-id header. Most calls
 * also take a vendorId, as a query value or as part of the path.
 */
package com.rennonor.SchoolDiary.services

import com.rennonor.SchoolDiary.pojo.CartAdd
import com.rennonor.SchoolDiary.pojo.StoreCategory
import com.rennonor.SchoolDiary.pojo.StoreLink
import com.rennonor.SchoolDiary.pojo.StoreProduct
import com.rennonor.SchoolDiary.pojo.StoreVendor
import com.rennonor.SchoolDiary.pojo.UserResponse
import com.rennonor.SchoolDiary.services.models.CheckOutStatus
import com.rennonor.SchoolDiary.services.models.StoreType
import com.rennonor.SchoolDiary.services.models.ZeroCostProductCheckoutRequest

import java.util.ArrayList

import kotlin.jvm.JvmSuppressWildcards

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Keeps Kotlin from compiling generic parameters such as List<CartAdd> to wildcard types like
 * List<? extends CartAdd>, which Retrofit rejects when it builds the request.
 */
@JvmSuppressWildcards
interface StoreService {

    /**
     * This is the only store call without the user-id header, so the product is looked up by
     * productId alone.
     */
    @GET("store/children")
    fun getStoreLinkProduct(@Query("productId") productId: Long): Call<StoreLink>

    /**
     * Lists vendors for one child; the user id travels in the header, and the child id travels as
     * a query value.
     */
    @GET("Store/vendors")
    fun getVendors(@Header("user-id") forUserId: Long, @Query("childId") childId: Long): Call<ArrayList<StoreVendor>>

    /**
     * Unlike the other vendor-scoped calls, this one places vendorId in the path rather than in
     * the query.
     */
    @GET("Store/vendors/{vendorId}")
    fun getStoreType(@Header("user-id") forUserId: Long, @Path("vendorId") vendorId: Long, @Query("childId") childId: Long): Call<StoreType>

    @GET("store/categories/")
    fun saveStoreCategoeries(@Header("user-id") forUserId: Long, @Query("vendorId") vendorId: Long): Call<ArrayList<StoreCategory>>

    /**
     * For example, categoryId 5, page 2, childId 7 and vendorId 3 request
     * store/categories/5/pagination/2/products?childId=7&vendorId=3, and each further page is a
     * separate call.
     */
    @GET("store/categories/{categoryId}/pagination/{page}/products")
    fun getStoreProducts(@Header("user-id") forUserId: Long, @Path("categoryId") categoryId: Long, @Path("page") page: Int, @Query("childId") childId: Long, @Query("vendorId") vendorId: Long): Call<ArrayList<StoreProduct>>

    /**
     * Uses the same path and parameters as getStoreProducts plus the query text, so search results
     * are paged the same way.
     */
    @GET("store/categories/{categoryId}/pagination/{page}/products")
    fun getStoreProductsBySearch(
            @Header("user-id") forUserId: Long,
            @Path("categoryId") categoryId: Long,
            @Path("page") page: Int,
            @Query("childId") childId: Long,
            @Query("vendorId") vendorId: Long,
            @Query("query") query: String): Call<ArrayList<StoreProduct>>

    /**
     * The CartAdd list is written as the request body by the configured converter, and Call<Void>
     * means a successful response has no body to read.
     */
    @POST("store/cart/modify")
    fun modifyCart(@Header("user-id") forUserId: Long, @Query("vendorId") vendorId: Long, @Body cartModifications: List<CartAdd>): Call<Void>

    /**
     * Shares the address/zipcodes path with getPinCodes, but adds the zipcode query and reads the
     * reply as a Boolean instead of a list.
     */
    @GET("address/zipcodes")
    fun addressVerification(@Header("user-id") forUserId: Long, @Query("vendorId") vendorId: Long, @Query("country") country: String, @Query("state") state: String, @Query("city") city: String, @Query("zipcode") zipcode: String): Call<Boolean>

    /**
     * Lists zip codes once country, state and city are known.
     */
    @GET("address/zipcodes")
    fun getPinCodes(@Header("user-id") forUserId: Long, @Query("vendorId") vendorId: Long, @Query("country") country: String, @Query("state") state: String, @Query("city") city: String): Call<ArrayList<String>>

    @GET("address/cities")
    fun getCities(@Header("user-id") forUserId: Long, @Query("vendorId") vendorId: Long, @Query("country") country: String, @Query("state") state: String): Call<ArrayList<String>>

    /**
     * Address lookups narrow step by step: this call needs the country, getCities adds the state,
     * and getPinCodes adds the city.
     */
    @GET("address/states")
    fun getStates(@Header("user-id") forUserId: Long, @Query("vendorId") vendorId: Long, @Query("country") country: String): Call<ArrayList<String>>

    /**
     * Works the other way from the lookup chain, turning a country and zipcode into a list of
     * UserResponse.Address entries.
     */
    @GET("address")
    fun reverseZipCode(@Header("user-id") forUserId: Long, @Query("vendorId") vendorId: Long, @Query("country") country: String, @Query("zipcode") zipCode: String): Call<ArrayList<UserResponse.Address>>

    /**
     * The orderId argument is sent under the query name paymentforIds, alongside type.
     */
    @GET("paymentGateway/ApplicablePaymentGateways")
    fun getPaymentGateWaysForStore(@Header("user-id") forUserId: Long, @Query("type") type: Int, @Query("paymentforIds") orderId: Long): Call<ArrayList<UserResponse.PaymentGatewaysV2>>

    /**
     * Sends only the type, with no order id, and uses a different path from
     * getPaymentGateWaysForStore.
     */
    @GET("paymentGateways")
    fun getPaymentGateWaysForFees(@Header("user-id") forUserId: Long, @Query("type") type: Int): Call<ArrayList<UserResponse.PaymentGatewaysV2>>


    /**
     * Posts the ZeroCostProductCheckoutRequest as the body and parses the reply as CheckOutStatus.
     */
    @POST("store/zerocost/checkout")
    fun checkOutVerifyRequest(@Header("user-id") forUserId: Long, @Query("vendorId") vendorId: Long, @Body checkOutPayload: ZeroCostProductCheckoutRequest): Call<CheckOutStatus>
}
