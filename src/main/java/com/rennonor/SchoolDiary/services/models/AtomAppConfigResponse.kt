/*
 * Holds the values the server supplies to start an atom payment, with the amount as a String and,
 * for multi-product payments, a list of Product lines.
 */
package com.rennonor.SchoolDiary.services.models

data class AtomAppConfigResponse(
    val merchantLogin: String,
    val merchantPassword: String,
    val transactionCurrency: String,
    val clientCode: String,
    val customerAccountNo: String,
    val transactionAmount: String,
    val transactionId: String,
    val transactionDateTime: String,
    val mdd: String,
    val reqHashKey: String,
    val respHashKey: String,
    val returnUrl: String,
    val isMultiProductPayment: Boolean,
    val productId: String?,
    val rennonorFlatCharge: String?,
    val products: ArrayList<Product>
) {
    /**
     * Here the amount is a Double, unlike transactionAmount above.
     */
    data class Product(val id: Long, val name: String, val amount: Double)
}
