/*
 * Immutable SKU record linked to a product id, with a price, a price id, media and attribute
 * values.
 */
package com.rennonor.SchoolDiary.datalayer.models

data class StoreSku(
    val id: Long,
    val productId: Long,
    val price: Double,
    val priceId: Long,
    val type: String,
    val media: List<String>,
    val attributes: List<StoreSkuAttribute>
)
