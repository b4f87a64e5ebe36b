/*
 * Serializable vendor with nullable name, images and category list, compared by all five
 * properties.
 */
package com.rennonor.SchoolDiary.pojo

import java.io.Serializable

data class StoreVendor(
    val id: Long,
    val name: String?,
    val imageUrl: String?,
    val fullBleedImageUrl: String?,
    val categories: ArrayList<StoreCategory>?
) : Serializable
