/*
 * Immutable product record with a title, media strings and a list of attributes.
 */
package com.rennonor.SchoolDiary.datalayer.models

data class StoreProductV2(
    val id: Long,
    val title: String,
    val media: List<String>,
    val attributes: List<StoreProductAttribute>
)
