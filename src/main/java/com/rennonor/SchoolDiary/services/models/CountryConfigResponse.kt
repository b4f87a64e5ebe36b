/*
 * Groups a country's verification methods, its ISO code and a nullable numeric country code.
 */
package com.rennonor.SchoolDiary.services.models

data class CountryConfigResponse(
        var verificationMethods: List<CountryVerificationMethodResponse>,
        var isoCode: String,
        var countryCode: Int?
)
