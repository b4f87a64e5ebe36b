/*
 * Every field starts null and is set one by one before posting, and nothing here checks that each
 * one was filled.
 */
package com.rennonor.SchoolDiary.services.models

/**
 * Filled from the Atom result arrays, then posted for the server to verify the payment.
 */
class AtomPaymentVerify {
    var udf1: String? = null
    var udf2: String? = null
    var udf4: String? = null
    var amount: String? = null
    var bankTransaction: String? = null
    var responseCode: String? = null
    var merchantTransactionId: String? = null
    var discriminator: String? = null
    var date: String? = null
    var mmpTransaction: String? = null
}
