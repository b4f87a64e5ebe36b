/*
 * Uploads a video and its channel notice in one multipart POST, with the acting user in user-id.
 * The video's @Part has no name because Retrofit requires a MultipartBody.Part to carry its own.
 */
package com.rennonor.SchoolDiary.services

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface VideoUploadService {

    /**
     * The video part is named "file"; channelMessage is the notice to post it with, as JSON.
     */
    @Multipart
    @POST("channelMessages/video")
    fun uploadVideoToServer(@Header("user-id") forUserId: Long, @Part video: MultipartBody.Part, @Part("channelMessage") channelMessage: RequestBody): Call<Void>
}
