/*
 * Holds one payment record for a child, with its amount, status and order and transaction ids.
 */
package com.rennonor.SchoolDiary.pojo

import java.io.Serializable

/**
 * Implements Serializable so instances can be passed through Java serialization.
 */
data class PaymentHistory(
        var childId : Long,
        var childName : String,
        var amount: Double,
        var date: String,
        var status: String,
        var suggestedAction: String,
        var orderId : Long,
        var transactionId : Long,
        var transactionType: String
) : Serializable
