/*
 * Declares the account calls: login with credentials, OTP requests for a password reset, token
 * migration, listing the person's accounts, changing a password and reloading the login for a user
 * id. login, changePassword and get all answer an Authorization.
 */
package com.rennonor.SchoolDiary.services

import com.rennonor.SchoolDiary.pojo.Authorization
import com.rennonor.SchoolDiary.services.models.ChangePasswordRequest
import com.rennonor.SchoolDiary.services.models.UserVariantBasicResponse
import com.rennonor.SchoolDiary.tasks.LoginTask

import java.util.ArrayList

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

interface UserManagementService {

    @POST("login")
    fun login(@Body loginRequest: LoginTask.LoginRequest): Call<Authorization>

    /**
     * Both OTP requests answer 1 when the phone number or email belongs to a user.
     */
    @GET("ResetPassword/GetOtp/")
    fun getOtpOnMobile(@Query("phoneNumber") phoneNumber: String): Call<Int>

    /**
     * Unlike the phone path this one has no trailing slash; Retrofit sends each path exactly as
     * written.
     */
    @GET("ResetPassword/GetOtpByEmail")
    fun getOtpOnEmail(@Query("email") email: String): Call<Int>

    /**
     * Exchanges the stored Authorization header for a new token, answered as a JSON string.
     */
    @POST("migrate")
    fun migrate(): Call<String>

    /**
     * Sends no user-id header, unlike changePassword and get.
     */
    @GET("user/variants")
    fun getVariants(): Call<ArrayList<UserVariantBasicResponse>>

    @POST("user/changepassword")
    fun changePassword(@Header("user-id") forUserId: Long, @Body changePasswordRequest: ChangePasswordRequest): Call<Authorization>

    @GET("login")
    fun get(@Header("user-id") forUserId: Long): Call<Authorization>
}
