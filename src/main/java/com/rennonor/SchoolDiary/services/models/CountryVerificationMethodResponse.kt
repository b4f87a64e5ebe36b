/*
 * Names one verification method and flags whether it supports OTP.
 */
package com.rennonor.SchoolDiary.services.models

data class CountryVerificationMethodResponse(
        var name: String,
        var isOTPSupported: Boolean
)
