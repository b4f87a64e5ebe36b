/*
 * Mutable generic outcome holding a success flag and an optional result or error.
 */
package com.rennonor.SchoolDiary.services.response

/**
 * With every default left in place, a new instance reports failure and carries no payload.
 */
data class RetrofitResponse<TResult, TError>(

    var isSuccess: Boolean = false,
    var result: TResult? = null,
    var error: TError? = null,
)
