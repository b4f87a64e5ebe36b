/*
 * Adds a post-checkout flag and delivery field entries to the child and SKU ids.
 */
package com.rennonor.SchoolDiary.services.models

import java.io.Serializable

data class ZeroCostProductCheckoutVerifyRequest(
    val childId: Long,
    val isPostCheckout: Boolean,
    val skuId: Long,
    val deliverToFields: List<OrderDeliverToFieldRequest>,
) : Serializable
