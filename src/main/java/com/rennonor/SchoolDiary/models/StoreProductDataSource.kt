/*
 * Loads store products page by page for Android Paging, fetching each page through the ecommerce
 * store task on the main dispatcher. loadInitial asks for page 1 and hands back 2 as the next key.
 * loadAfter asks for the given key and advances only when a full 50-item page arrives; otherwise
 * it ends the list and sets noMoreData. loadBefore does nothing, so paging only moves forward.
 */
package com.rennonor.SchoolDiary.models

import androidx.paging.PageKeyedDataSource
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.pojo.StoreProduct
import com.rennonor.SchoolDiary.tasks.IEcommerceStoreTask
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class StoreProductDataSource(var forUserId: Long, var childId: Long, var vendorId: Long, var categoryId: Long) : PageKeyedDataSource<Int, StoreProduct>(), CoroutineScope {
    private val storeTask: IEcommerceStoreTask by lazy {
        (AppRennonor.getAppContext() as AppRennonor).dataTasksComponent.ecommerceStoreTask
    }

    /**
     * Set by loadAfter when a page comes back short or null; after that, loadInitial on this
     * instance yields an empty page.
     */
    private var noMoreData = false

    /**
     * A SupervisorJob keeps one failed load from cancelling the other launched loads.
     */
    val sJob: Job = SupervisorJob()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + sJob

    override fun loadInitial(
        params: LoadInitialParams<Int>,
        callback: LoadInitialCallback<Int, StoreProduct>
    ) {
        launch {
            val storeProducts  = storeTask.getStoreProducts(forUserId, childId, vendorId,categoryId, 1)
            if(storeProducts != null && !noMoreData){
                callback.onResult(storeProducts, null, 2)
            }else{
                callback.onResult(ArrayList(), null, 2)
            }
        }
    }

    override fun loadAfter(
        params: LoadParams<Int>,
        callback: LoadCallback<Int, StoreProduct>
    ) {
        launch {
            val storeProducts  = storeTask.getStoreProducts(forUserId, childId, vendorId,categoryId, params.key)
            // Only a full page of 50 items means another page may follow
            if(storeProducts != null && storeProducts?.size == 50){
                // For example, key 3 returning 50 items passes 4 as the next key.
                callback.onResult(storeProducts, params.key + 1)
            }else{
                noMoreData = true
                callback.onResult(storeProducts ?: ArrayList(), null)
            }
        }
    }

    override fun loadBefore(
        params: LoadParams<Int>,
        callback: LoadCallback<Int, StoreProduct>
    ) {
    }

}
