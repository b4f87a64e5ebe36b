/*
 * Immutable product attribute that holds an id, a name and a type string.
 */
package com.rennonor.SchoolDiary.datalayer.models

data class StoreProductAttribute(
    val id: Long,
    val name: String,
    val type: String
)
