/*
 * Pairs a child id with a SKU id in one serializable value.
 */
package com.rennonor.SchoolDiary.services.models

import java.io.Serializable

data class ZeroCostProductCheckoutRequest(
    val childId: Long,
    val skuId: Long,
) : Serializable
