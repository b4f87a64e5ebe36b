/*
 * Immutable pairing of an attribute id with a SKU's value string.
 */
package com.rennonor.SchoolDiary.datalayer.models

data class StoreSkuAttribute(
    val id: Long,
    val value: String
)
