/*
 * Turns Retrofit's callback-based Call into suspending calls: each helper enqueues, suspends, and
 * resumes from the callback. awaitResult demands a body, awaitResultNullable accepts none, and
 * awaitResponse returns the raw Response and throws only when the request fails.
 */
package com.rennonor.SchoolDiary.services

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * Enqueues the call and suspends until it answers; cancelling the coroutine cancels the call.
 */
suspend fun <T : Any> Call<T>.awaitResult(): Result<T> = suspendCancellableCoroutine { continuation ->
    enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            val body = response.body()
            continuation.resume(
                    when {
                        // The status is checked first, so an error response never reaches the
                        // null-body test; a 404 with no body still yields Error.
                        !response.isSuccessful -> Result.Error(HttpException(response), response.raw())
                        // A 2xx with no body, such as 204, becomes Exception rather than Ok,
                        // because Ok's value must not be null.
                        body == null -> Result.Exception(NullPointerException("Response body is null: ${response.raw()}"))
                        else -> Result.Ok(body, response.raw())
                    })
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            continuation.resume(Result.Exception(t))
        }
    })
    // If the coroutine is already cancelled, the handler runs at once and cancels the call just
    // enqueued.
    continuation.invokeOnCancellation { cancel() }
}

suspend fun <T> Call<T>.awaitResultNullable(): NullableResult<T> = suspendCancellableCoroutine { continuation ->
    enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            // Here a 2xx with no body gives Ok with a null value, not an Exception.
            continuation.resume(
                    if (response.isSuccessful) NullableResult.Ok(response.body(), response.raw())
                    else NullableResult.Error(HttpException(response), response.raw()))
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            continuation.resume(NullableResult.Exception(t))
        }
    })
    continuation.invokeOnCancellation { cancel() }
}

/**
 * Any status comes back as the response; only a failed request throws.
 */
suspend fun <T> Call<T>.awaitResponse(): Response<T> = suspendCancellableCoroutine { continuation ->
    enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            continuation.resume(response)
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            // Only transport or body-conversion failures reach onFailure, and they are rethrown in
            // the suspended caller.
            continuation.resumeWithException(t)
        }
    })
    continuation.invokeOnCancellation { cancel() }
}

/**
 * Without its own JVM name this would clash with the extension above, since both compile to a
 * static method taking the Call and a continuation.
 */
@JvmName("awaitResultOf")
suspend fun <T : Any> awaitResult(call: Call<T>): Result<T> = call.awaitResult()

@JvmName("awaitResultNullableOf")
suspend fun <T> awaitResultNullable(call: Call<T>): NullableResult<T> = call.awaitResultNullable()
