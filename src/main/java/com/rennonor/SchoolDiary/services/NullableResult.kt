/*
 * Models the outcome of awaitResultNullable as a sealed class, so a when over it must cover Ok,
 * Error and Exception. The two failures expose their cause through ServiceResultThrowable.
 */
package com.rennonor.SchoolDiary.services

import okhttp3.Response
import retrofit2.HttpException

/**
 * Like Result, but a successful response may come without a body, so Ok's value can be null.
 */
sealed class NullableResult<out T> {

    class Ok<out T>(val value: T?, val response: Response) : NullableResult<T>() {
        override fun toString() = "NullableResult.Ok{value=$value, response=$response}"
    }

    /**
     * Error and Exception are typed with Nothing, so through covariance one instance fits any
     * NullableResult<T>.
     */
    class Error(val exception: HttpException, val response: Response) : NullableResult<Nothing>(), ServiceResultThrowable {
        override val throwable: Throwable
            get() = exception

        override fun toString() = "NullableResult.Error{exception=$exception}"
    }

    class Exception(val exception: Throwable) : NullableResult<Nothing>(), ServiceResultThrowable {
        override val throwable: Throwable
            get() = exception

        override fun toString() = "NullableResult.Exception{exception=$exception}"
    }
}
