/*
 * Wraps a list of PaymentHistory items under the field name result; the reference can be
 * reassigned.
 */
package com.rennonor.SchoolDiary.services.models

import com.rennonor.SchoolDiary.pojo.PaymentHistory

data class PaymentHistoryResponse(
    var result : List<PaymentHistory>
)
