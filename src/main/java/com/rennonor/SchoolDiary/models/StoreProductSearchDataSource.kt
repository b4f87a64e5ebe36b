/*
 * Pages product search results from the store task, using the page number as the key. The first
 * load asks for page 1 and gives 2 as the next key. Each later load asks for page params.key and
 * gives params.key + 1. The filter values passed to the constructor are reused for every page.
 * Loads run as coroutines on the main dispatcher under one supervisor job.
 */
package com.rennonor.SchoolDiary.models

import androidx.paging.PageKeyedDataSource

import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.pojo.StoreProduct
import com.rennonor.SchoolDiary.tasks.IEcommerceStoreTask

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import kotlin.coroutines.CoroutineContext

class StoreProductSearchDataSource(var forUserId: Long, var childId: Long,
                                   var vendorId: Long, var categoryId: Long, var query: String)
    : PageKeyedDataSource<Int, StoreProduct>(), CoroutineScope {

    /**
     * Looked up on first use from the application's data-task component.
     */
    private val storeTask: IEcommerceStoreTask by lazy {
        (AppRennonor.getAppContext() as AppRennonor).dataTasksComponent.ecommerceStoreTask
    }

    /**
     * A supervisor job is the parent of every launched load, so one failed load does not cancel
     * the others.
     */
    val sJob: Job = SupervisorJob()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + sJob

    override fun loadInitial(params: LoadInitialParams<Int>,
                             callback: LoadInitialCallback<Int, StoreProduct>) {
        launch {
            val storeProducts = storeTask.getStoreProductsBySearch(forUserId, childId, vendorId, categoryId,
                            1, query)
            // If the task returns null, the callback is never called and that page is not
            // delivered.
            storeProducts?.run {
                // A null previous key means there is no page before the first one.
                callback.onResult(this, null, 2)
            }
        }
    }

    override fun loadAfter(params: LoadParams<Int>, callback: LoadCallback<Int, StoreProduct>) {
        launch {
            val storeProducts = storeTask.getStoreProductsBySearch(forUserId, childId, vendorId, categoryId,
                    params.key, query)
            storeProducts?.run {
                callback.onResult(this, params.key + 1)
            }
        }
    }

    override fun loadBefore(params: LoadParams<Int>, callback: LoadCallback<Int, StoreProduct>) {/* not implemented */}

}
