/*
 * Models a call's outcome as a sealed class, so a when over it must handle Ok, Error and
 * Exception. Ok and Error keep the raw OkHttp response for its headers and status, while Exception
 * keeps only the cause. ServiceResultThrowable lets code treat the failures of Result and
 * NullableResult alike.
 */
package com.rennonor.SchoolDiary.services

import okhttp3.Response
import retrofit2.HttpException

/**
 * Outcome of a call whose body must be present: Ok with the body, Error for a non-2xx status,
 * Exception for a failed request, an unreadable body or a missing one.
 */
sealed class Result<out T> {

    class Ok<out T>(val value: T, val response: Response) : Result<T>() {
        override fun toString() = "Result.Ok{value=$value, response=$response}"
    }

    class Error(val exception: HttpException, val response: Response) : Result<Nothing>(), ServiceResultThrowable {
        override val throwable: Throwable
            get() = exception

        override fun toString() = "Result.Error{exception=$exception}"
    }

    class Exception(val exception: Throwable) : Result<Nothing>(), ServiceResultThrowable {
        override val throwable: Throwable
            get() = exception

        override fun toString() = "Result.Exception{exception=$exception}"
    }
}

/**
 * The failed outcomes of Result and NullableResult, seen through their cause.
 */
interface ServiceResultThrowable {
    val throwable: Throwable
}
