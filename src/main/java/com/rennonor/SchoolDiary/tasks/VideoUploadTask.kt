/*
 * Uploads an MP4 video together with a JSON-encoded channel message as one multipart request, and
 * compresses videos on a background thread. The upload suspends until the Retrofit call finishes
 * and returns true only on a successful result. Compression returns the output path reported by
 * SiliCompressor, or an empty string when it throws URISyntaxException.
 */
package com.rennonor.SchoolDiary.tasks

import android.content.Context

import com.google.gson.Gson
import com.iceteck.silicompressorr.SiliCompressor
import com.rennonor.SchoolDiary.pojo.ChannelMessage
import com.rennonor.SchoolDiary.services.NullableResult
import com.rennonor.SchoolDiary.services.VideoUploadService
import com.rennonor.SchoolDiary.services.awaitResultNullable
import com.rennonor.SchoolDiary.util.Logger

import java.io.File
import java.net.URISyntaxException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.Retrofit

class VideoUploadTask(val retrofit: Retrofit) : IVideoUploadTask {
    /**
     * Built once per task instance from the injected Retrofit, so every upload through this task
     * reuses the same service proxy.
     */
    private val videoUploadService: VideoUploadService = retrofit.create(VideoUploadService::class.java)

    override suspend fun uploadVideoToTheServer(
        forUserId: Long,
        file: File,
        channelMessage: ChannelMessage
    ): Boolean {
        val mediaType = MediaType.parse("video/mp4")
        val mFile: RequestBody = RequestBody.create(mediaType, file)
        // The server receives the video under the form field "file", keeping the local file's
        // name.
        val video: MultipartBody.Part = MultipartBody.Part.createFormData("file", file.name, mFile)
        val mediaType1 = MediaType.parse("text/plain")
        // The whole channel message goes as a plain-text JSON part beside the video.
        val channelData: RequestBody = RequestBody.create(mediaType1, Gson().toJson(channelMessage))

        Logger.logger("channelData = " + Gson().toJson(channelMessage))

        val call = videoUploadService.uploadVideoToServer(
            forUserId,
            video,
            channelData
        )
        // Only Ok maps to true; Error, Exception and any other result all map to false, so callers
        // cannot tell the kinds of failure apart.
        when (val result = call.awaitResultNullable()) {
            is NullableResult.Ok -> {
                Logger.logger("Video Upload Rresult = " + result)
                return true
            }

            is NullableResult.Error -> {
                Logger.logger("Video Upload Rresult = " + result.exception)
                return false
            }

            is NullableResult.Exception -> {
                Logger.logger("Video Upload Rresult = " + result.exception)
                return false
            }

            else -> {
                Logger.logger("Video Upload Rresult = " + result)
                return false
            }
        }
    }

    override suspend fun compressVideo(
        oldPath: String,
        newPath: String,
        contextRef: Context
    ): String {
        // Stays empty if compression throws URISyntaxException. Other exceptions are not caught
        // and reach the caller.
        var compressedVideoPath = ""
        // Compression blocks while it works, so it runs on the IO dispatcher; this function
        // resumes only after it finishes.
        withContext(Dispatchers.IO) {
            try {
                compressedVideoPath = SiliCompressor.with(contextRef).compressVideo(
                    oldPath, newPath, 0, 0,
                    3000000
                ).toString()
            } catch (e: URISyntaxException) {
                e.printStackTrace()
            }
            Logger.logger("SiliCompressor Path: $compressedVideoPath")

        }
        return compressedVideoPath
    }
}
