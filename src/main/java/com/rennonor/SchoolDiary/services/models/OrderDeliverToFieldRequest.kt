/*
 * Holds one name and value pair of strings, both required and immutable.
 */
package com.rennonor.SchoolDiary.services.models

import java.io.Serializable

data class OrderDeliverToFieldRequest(
    val name : String,
    val value : String
): Serializable
