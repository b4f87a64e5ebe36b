/*
 * Sends login and one-time-code requests through a UserManagementService proxy built from the
 * injected Retrofit on each call. It returns their result wrappers to the caller without unpacking
 * them.
 */
package com.rennonor.SchoolDiary.tasks

import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.services.UserManagementService
import com.rennonor.SchoolDiary.services.awaitResult
import com.rennonor.SchoolDiary.services.awaitResultNullable
import javax.inject.Inject
import retrofit2.Retrofit

class LoginTask @Inject constructor(val retrofit: Retrofit) {

    /**
     * Returns a NullableResult, whose Ok value may be null.
     */
    suspend fun login(username: String, password: String) =
            retrofit.create(UserManagementService::class.java)
                    .login(LoginRequest(username, password)).awaitResultNullable()

    /**
     * isMobile chooses which endpoint receives the username; both paths return a Result<Int>.
     */
    suspend fun getOtp(username: String, isMobile: Boolean): Result<Int> =
            if (isMobile) retrofit.create(UserManagementService::class.java)
                    .getOtpOnMobile(username).awaitResult()
            else retrofit.create(UserManagementService::class.java).getOtpOnEmail(username).awaitResult()

    /**
     * Request body for login, holding the credentials exactly as given.
     */
    data class LoginRequest(
            val username: String,
            val password: String
    )
}
