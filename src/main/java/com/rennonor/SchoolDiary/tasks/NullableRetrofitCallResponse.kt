/*
 * Base callback that routes a NullableResult to one of three overridable hooks, each of which does
 * nothing unless a subclass overrides it.
 */
package com.rennonor.SchoolDiary.tasks

import com.rennonor.SchoolDiary.services.NullableResult
import okhttp3.Response
import retrofit2.HttpException

abstract class NullableRetrofitCallResponse<T> {
    var forUserId: Long=0

    /**
     * Stores the user id before dispatching so the hooks can read forUserId. Each call overwrites
     * it, and it is 0 before the first call.
     */
    fun generate(forUserId: Long, result: NullableResult<T>) {
        this.forUserId=forUserId
        when (result) {
            is NullableResult.Ok -> ok(result.value, result.response)
            is NullableResult.Error -> error(result.exception, result.response)
            is NullableResult.Exception -> exception(result.exception)
        }
    }

    open fun ok(value: T?, response: Response) {}

    open fun error(exception: HttpException, response: Response) {}

    open fun exception(exception: Throwable) {}
}
