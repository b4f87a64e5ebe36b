package com.rennonor.SchoolDiary.services.models

/**
 * Amounts and charges are held as strings, so parse them before any arithmetic.
 */
data class RazorPayAppConfigResponse(
    val merchantKeyId: String,
    val merchantName: String,
    val paymentId: String,
    val transactionAmount: String,
    val transactionCurrency: String,
    val description: String,
    val rennonorFlatCharge: String
)
