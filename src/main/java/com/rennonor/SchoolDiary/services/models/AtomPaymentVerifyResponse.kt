/*
 * Carries a payment verification status plus an optional message that defaults to null.
 */
package com.rennonor.SchoolDiary.services.models

data class AtomPaymentVerifyResponse(
  val status: AtomPaymentVerifyStatus,
  val message: String? = null
)
