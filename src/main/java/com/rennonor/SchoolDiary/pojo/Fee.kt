/*
 * Serializable fee record; installment is optional, type and amount are required.
 */
package com.rennonor.SchoolDiary.pojo

import java.io.Serializable

data class Fee(
    var installment: String?,
    var type: String,
    var amount: Double
) : Serializable
