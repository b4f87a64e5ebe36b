/*
 * Fetches a channel attachment from a full URL as a raw ResponseBody with the user-id header; the
 * caller must read and close that body.
 */
package com.rennonor.SchoolDiary.services

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Streaming
import retrofit2.http.Url

interface ChannelMediaService {

    /**
     * url is the attachment's full address; the body is streamed, not buffered by Retrofit.
     */
    @Streaming
    @GET
    fun fetchMediaAttachment(@Header("user-id") forUserId: Long, @Url url: String): Call<ResponseBody>
}
