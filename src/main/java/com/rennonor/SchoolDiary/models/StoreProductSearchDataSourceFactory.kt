/*
 * Builds a new search data source on each create call from the current filter fields. It keeps the
 * latest source so invalidate can reach it. categoryId and query are read only inside create, so
 * changes to them apply only to sources created afterwards.
 */
package com.rennonor.SchoolDiary.models

import androidx.paging.DataSource

import com.rennonor.SchoolDiary.pojo.StoreProduct

class StoreProductSearchDataSourceFactory(var forUserId: Long,
                                          var childId: Long, var vendorId: Long)
    : DataSource.Factory<Int, StoreProduct>() {

    var _dataSource: DataSource<Int, StoreProduct>? = null
    var categoryId: Long = 0
    var query: String = ""

    override fun create(): DataSource<Int, StoreProduct> {
        _dataSource = StoreProductSearchDataSource(forUserId, childId, vendorId, categoryId, query)
        return _dataSource!!
    }

    fun invalidate() {
        // Does nothing before the first create call.
        _dataSource?.invalidate()
    }
}
