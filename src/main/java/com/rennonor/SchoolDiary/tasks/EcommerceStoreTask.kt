/*
 * Connects the store screens to a remote store API and to local storage. Each method calls one
 * endpoint on a StoreService that Retrofit builds once at construction, then waits for a Result or
 * a NullableResult. Some successful responses are also written locally before they are returned:
 * vendor categories and delivery fields go through StoreQueries, and the cart goes through the
 * per-user SQLite helper. Failed calls either come back unchanged or, for the product list
 * methods, become empty lists, and nothing is written locally when a call fails.
 */
package com.rennonor.SchoolDiary.tasks

import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.datalayer.StoreQueries
import com.rennonor.SchoolDiary.pojo.StoreCategory
import com.rennonor.SchoolDiary.pojo.StoreLink
import com.rennonor.SchoolDiary.pojo.StoreProduct
import com.rennonor.SchoolDiary.pojo.StoreVendor
import com.rennonor.SchoolDiary.pojo.UserResponse
import com.rennonor.SchoolDiary.services.NullableResult
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.services.StoreService
import com.rennonor.SchoolDiary.services.awaitResult
import com.rennonor.SchoolDiary.services.awaitResultNullable
import com.rennonor.SchoolDiary.services.models.CheckOutStatus
import com.rennonor.SchoolDiary.services.models.StoreType
import com.rennonor.SchoolDiary.services.models.ZeroCostProductCheckoutRequest
import com.rennonor.SchoolDiary.util.Logger

import retrofit2.Retrofit

class EcommerceStoreTask(val storeQueries: StoreQueries, val retrofit: Retrofit) : IEcommerceStoreTask {
    /**
     * Created once and shared by every method, so all requests use the base URL and client of the
     * Retrofit instance that was injected.
     */
    val storeService = retrofit.create(StoreService::class.java)
    /**
     * childId is not sent to the server. It is used only as the key when the fetched categories
     * are stored locally, and only on Result.Ok.
     */
    override suspend fun saveStoreCategoeries(forUserId: Long, vendorId: Long, childId: Long): Result<ArrayList<StoreCategory>> {
        val result = storeService.saveStoreCategoeries(forUserId, vendorId).awaitResult()
        when (result) {
            is Result.Ok -> {
                storeQueries.saveStoreCategoeries(forUserId, result.value, vendorId, childId)
            }
            else -> {}
        }
        return result
    }

    /**
     * Reads local storage only. It returns whatever categories were last saved by
     * saveStoreCategoeries, getStoreType or getVendors for this user, vendor and child.
     */
    override fun getAllStoreCategories(forUserId: Long, vendorId: Long, childId: Long): ArrayList<StoreCategory> {
        return storeQueries.getAllStoreCategory(forUserId, vendorId, childId)
    }

    override suspend fun getStoreType(forUserId: Long, childId: Long, vendorId: Long): Result<StoreType> {
        // The helper is looked up per user. Because mOpenHelper is nullable, every write below
        // uses ?. and is skipped without error when it is null.
        val localSql = AppRennonor.getSqliteHelper(forUserId)
        var sqliteOpenHelper = localSql.mOpenHelper
        val result = storeService.getStoreType(forUserId, vendorId, childId).awaitResult()
        when (result) {
            is Result.Ok -> {
                Logger.logger("Data received+++ " + result.value)
                // Local data changes only when the response has no product categories. A product
                // list takes priority and rebuilds the cart; otherwise any vendors have their
                // categories saved.
                if (result.value.getStoreProductsCategories() == null) {
                    if (result.value.getStoreProduct() != null) {
                        sqliteOpenHelper?.addAllKitStoreProduct(result.value.getStoreProduct(), childId)
                        val products = ArrayList<StoreProduct>()
                        val validProducts = ArrayList<StoreProduct>()

                        val storeProducts = result.value.getStoreProduct();
                        // Products with no SKUs are dropped. For example, product A with SKU
                        // quantities [2, 0] and product B with none: only A is kept, and the next
                        // step turns it into one cart entry, because the quantity-0 SKU is
                        // filtered out.
                        storeProducts.forEach { product -> if(product.skus.size > 0) products.add(product) }
                        // Every in-stock SKU becomes its own cart entry
                        products.forEach { product -> validProducts.addAll(product.skus.filter { it.quantity > 0 }.map(EcommerceStoreTransformers.cartStoreProductMapper(product))) }
                        // The whole cart is stored under the vendorId of the first valid entry.
                        // When no SKU is in stock, the child's cart is cleared instead, so old
                        // items do not stay in it.
                        if (validProducts.isNotEmpty()) {
                            sqliteOpenHelper?.addAllProductToCart(validProducts, childId, validProducts[0].vendorId)
                        } else {
                            sqliteOpenHelper?.removeAllProductFromCartForChild(childId)
                        }
                    } else {
                        if (result.value.getVendors() != null) {
                            // Each vendor's categories are saved under that vendor's own id. A
                            // vendor whose categories field is null makes the !! throw a
                            // NullPointerException.
                            result.value.getVendors().forEach { vendor ->
                                storeQueries.saveStoreCategoeries(forUserId, vendor.categories!!, vendor.id, childId)
                            }
                        }
                    }
                }
            }
            else -> {}
        }
        // The same Result is returned whatever local writes happened, so callers still see Error
        // or Exception as is.
        return result
    }

    override suspend fun getStoreProducts(forUserId: Long, childId: Long, vendorId: Long, categoryId: Long, pageNumber: Int): ArrayList<StoreProduct> {
        // With the nullable variant, Ok can carry a null body, which becomes an empty list. Error
        // and Exception also give an empty list, so callers cannot tell a failed call from a page
        // with no products.
        val result = storeService.getStoreProducts(forUserId, categoryId, pageNumber, childId, vendorId).awaitResultNullable()
        Logger.logger("Data received getStoreProducts+++ " + result)
        return when (result) {
            is NullableResult.Ok -> {
                Logger.logger("Data received+++ " + result.value)
                result.value ?: arrayListOf()
            }
            is NullableResult.Error -> {
                Logger.logger("Error")
                arrayListOf()
            }
            is NullableResult.Exception -> {
                Logger.logger("Exception")
                arrayListOf()
            }
        }
    }

    override suspend fun getStoreProductsBySearch(forUserId: Long, childId: Long, vendorId: Long, categoryId: Long, pageNumber: Int, query: String): ArrayList<StoreProduct> {
        // Works the same way as getStoreProducts, with the search query passed through. Null
        // bodies and failures also become an empty list.
        val result = storeService.getStoreProductsBySearch(forUserId, categoryId, pageNumber, childId, vendorId, query).awaitResultNullable()
        Logger.logger("Data received getStoreProducts+++ " + result)
        return when (result) {
            is NullableResult.Ok -> {
                Logger.logger("Data received+++ " + result.value)
                result.value ?: arrayListOf()
            }
            is NullableResult.Error -> {
                Logger.logger("Error")
                arrayListOf()
            }
            is NullableResult.Exception -> {
                Logger.logger("Exception")
                arrayListOf()
            }
        }
    }

    /**
     * Direct pass-through with nothing stored locally. The cities, pin code and reverse-zip
     * lookups below follow the same pattern, each narrowing by the extra address fields it
     * receives.
     */
    override suspend fun getStates(forUserId: Long, vendorId: Long, country: String): Result<ArrayList<String>> {
        return storeService.getStates(forUserId, vendorId, country = country).awaitResult()
    }

    override suspend fun getCities(forUserId: Long, vendorId: Long, country: String, state: String): Result<ArrayList<String>> {
        return storeService.getCities(forUserId, vendorId, country = country, state = state).awaitResult()
    }

    override suspend fun getPinCodes(forUserId: Long, vendorId: Long, country: String, state: String, city: String): Result<ArrayList<String>> {
        return storeService.getPinCodes(forUserId, vendorId, country = country, state = state, city = city).awaitResult()
    }

    override suspend fun reverseZipCode(forUserId: Long, vendorId: Long, country: String, zipCode: String): Result<ArrayList<UserResponse.Address>> {
        return storeService.reverseZipCode(forUserId, vendorId, country = country, zipCode = zipCode).awaitResult()
    }

    override suspend fun getVendors(forUserId: Long, childId: Long): Result<ArrayList<StoreVendor>> {
        // On success, every vendor's categories are saved keyed by vendor.id and childId, so
        // getAllStoreCategories can serve them offline. A null categories field makes the !!
        // throw.
        val result = storeService.getVendors(forUserId, childId).awaitResult()
        when (result) {
            is Result.Ok -> {
                Logger.logger("Data received+++ " + result.value)
                result.value.forEach { vendor ->
                    storeQueries.saveStoreCategoeries(forUserId, vendor.categories!!, vendor.id, childId)
                }
            }
            is Result.Error -> {
                Logger.logger("Error")
            }
            is Result.Exception -> {
                Logger.logger("Exception")
            }
        }
        return result
    }

    override suspend fun getPaymentGatewaysForFees(forUserId: Long, type: Int): Result<ArrayList<UserResponse.PaymentGatewaysV2>> {
        // Only logs the outcome and returns it unchanged. Unlike getPaymentGateways, no orderId is
        // sent.
        val result = storeService.getPaymentGateWaysForFees(forUserId, type).awaitResult()
        when (result) {
            is Result.Ok -> {
                Logger.logger("Data received+++ " + result.value)
            }
            is Result.Error -> {
                Logger.logger("Error")
            }
            is Result.Exception -> {
                Logger.logger("Exception")
            }
        }
        return result
    }

    override suspend fun getPaymentGateways(forUserId: Long, type: Int, orderId: Long): Result<ArrayList<UserResponse.PaymentGatewaysV2>> {
        // Uses the store endpoint, which also takes the orderId, and otherwise only logs before
        // returning the result.
        val result = storeService.getPaymentGateWaysForStore(forUserId, type, orderId).awaitResult()
        when (result) {
            is Result.Ok -> {
                Logger.logger("Data received+++ " + result.value)
            }
            is Result.Error -> {
                Logger.logger("Error")
            }
            is Result.Exception -> {
                Logger.logger("Exception")
            }
        }
        return result
    }

    override suspend fun addressVerification(forUserId: Long, vendorId: Long, country: String, state: String, city: String, zipCode: String): Result<Boolean> {
        // The Boolean result is logged but not stored, so the caller decides what a false value
        // means.
        val result = storeService.addressVerification(forUserId, vendorId, country, state, city, zipCode).awaitResult()
        when (result) {
            is Result.Ok -> {
                Logger.logger("Data received+++ " + result.value)
            }
            is Result.Error -> {
                Logger.logger("Error")
            }
            is Result.Exception -> {
                Logger.logger("Exception")
            }
        }
        return result
    }

    override suspend fun getStoreLinkProduct(forUserId: Long, productId: Long): Result<StoreLink> {
        // Only productId reaches the endpoint; forUserId is accepted but not sent.
        val result = storeService.getStoreLinkProduct(productId).awaitResult()
        when (result) {
            is Result.Ok -> {
                Logger.logger("Store Link data received :- " + result.value)
            }
            is Result.Error -> {
                Logger.logger("Error")
            }
            is Result.Exception -> {
                Logger.logger("Exception")
            }
        }
        return result
    }

    override suspend fun checkoutVerifyRequest(forUserId: Long, vendorId: Long, checkoutRequest: ZeroCostProductCheckoutRequest): Result<CheckOutStatus> {
        // Delivery fields are saved only when the checkout check succeeds and the response
        // includes them. The result itself is returned unchanged.
        val result = storeService.checkOutVerifyRequest(forUserId, vendorId, checkoutRequest).awaitResult()
        when (result) {
            is Result.Ok -> {
                result.value.deliverToFields?.let {
                    storeQueries.saveDeliverToFields(forUserId, it)
                }
            }
            else -> {}
        }
        return result
    }
}
