/*
 * All three values are strings that stay null until set.
 */
package com.rennonor.SchoolDiary.services.models

class RazorPayPaymentVerify {
    var razorPayResponseId: String? = null
    var paymentDetailId: String? = null
    var amount: String? = null
}
