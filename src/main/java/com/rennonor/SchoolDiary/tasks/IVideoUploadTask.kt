/*
 * Declares video compression from one path to another, and the upload of a file together with its
 * channel message, with the upload reporting success as a Boolean.
 */
package com.rennonor.SchoolDiary.tasks

import android.content.Context

import com.rennonor.SchoolDiary.pojo.ChannelMessage

import java.io.File

interface IVideoUploadTask {
    suspend fun uploadVideoToTheServer(forUserId: Long, file: File, channelMessage: ChannelMessage): Boolean
    /**
     * Returns the compressed file's path, or "" when compression could not start.
     */
    suspend fun compressVideo(oldPath: String, newPath: String, contextRef: Context): String
}
