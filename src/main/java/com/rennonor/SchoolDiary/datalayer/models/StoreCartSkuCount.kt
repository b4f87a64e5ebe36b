/*
 * Immutable value that pairs a SKU id with its count in a cart.
 */
package com.rennonor.SchoolDiary.datalayer.models

data class StoreCartSkuCount(
    val skuId: Long,
    val count: Int
)
