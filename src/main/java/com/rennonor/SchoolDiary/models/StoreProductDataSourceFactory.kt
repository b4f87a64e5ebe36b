/*
 * Creates a new StoreProductDataSource with the current filters on each create call and keeps the
 * latest, so invalidate can reload it.
 */
package com.rennonor.SchoolDiary.models

import androidx.paging.DataSource
import com.rennonor.SchoolDiary.pojo.StoreProduct

class StoreProductDataSourceFactory(
    var forUserId: Long,
    var childId: Long,
    var vendorId: Long,
) : DataSource.Factory<Int, StoreProduct>() {
    var _dataSource: DataSource<Int, StoreProduct>? = null
    /**
     * Read only inside create, so set it before invalidate.
     */
    var categoryId:Long = 0

    override fun create(): DataSource<Int, StoreProduct> {
        _dataSource = StoreProductDataSource(forUserId, childId, vendorId,categoryId)
        return _dataSource!!
    }

    fun invalidate() {
        _dataSource?.invalidate()
    }
}
