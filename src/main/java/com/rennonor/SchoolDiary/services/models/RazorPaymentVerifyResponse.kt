package com.rennonor.SchoolDiary.services.models

/**
 * A status the enum does not know reads as null, which callers treat as not paid.
 */
data class RazorPaymentVerifyResponse(
  val status: RazorPaymentVerifyStatus?,
  val message: String? = null
)
