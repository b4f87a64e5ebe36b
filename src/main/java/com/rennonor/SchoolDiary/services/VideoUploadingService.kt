/*
 * A started service takes an original and a target video path from its start intent, compresses
 * the video off the main thread, uploads the result and reports each stage in a notification.
 * onStartCommand builds the shared notification, counts the upload in activeUploads, starts
 * compression and puts the service in the foreground under id 23. getCompressedFilePath passes the
 * compressed file to uploadFile, which posts the outcome under id 24, deletes that file and stops
 * the service once no uploads remain. Every coroutine runs in the service's own scope, made of the
 * main dispatcher and a supervisor job.
 */
package com.rennonor.SchoolDiary.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.pojo.ChannelMessage
import com.rennonor.SchoolDiary.tasks.IVideoUploadTask
import com.rennonor.SchoolDiary.util.Logger

import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VideoUploadingService : Service(), CoroutineScope {
    private lateinit var channelMessage: ChannelMessage
    private lateinit var notificationManager: NotificationManager
    /**
     * Taken from the application's component when the service is constructed, and used both to
     * compress and to upload.
     */
    val videoUploadTask: IVideoUploadTask = (AppRennonor.getAppContext() as AppRennonor).dataTasksComponent.videoUploadTask
    override fun onCreate() {
        super.onCreate()
        Logger.logger("VideoUploadingService onCreate ")
    }
    // temp file path
    var filePath : String = ""
    // original file path
    private var oldPath : String = ""
    // compressed new file path
    private var newPath : String = ""

    /**
     * A getter, so sJob is read on each launch, after construction has set it; the supervisor job
     * keeps one failing child from cancelling the other uploads.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + sJob


    /**
     * Each start replaces oldPath, newPath, channelMessage and builder, which the coroutines of
     * every pending upload read.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        oldPath = intent.getStringExtra("oldPath")
        newPath = intent.getStringExtra("newPath")
        channelMessage  = intent.getSerializableExtra("channelMessage") as ChannelMessage
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        builder = NotificationCompat.Builder(this, "Notification Video Upload")
                .setContentTitle("Preparing video for upload")
                .setSmallIcon(R.drawable.arrow_upward)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setOngoing(false)
                .setAutoCancel(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("com.rennonor.npsdiary_notifications_default", "Notification Channel", NotificationManager.IMPORTANCE_DEFAULT)
            channel.description = "Notification's channel for app notifications"
            builder.setChannelId(channel.id)
            notificationManager.createNotificationChannel(channel)
        }
        // Falls back to 0 when the intent has no such extra.
        val forUserId = intent.getLongExtra("forUserId",0)
        // Counted before any work starts, so a finishing upload cannot reach zero early. For two
        // starts the count goes 1, 2, then 1 after the first upload, and 0 with stopSelf after the
        // second.
        activeUploads.incrementAndGet()
        // Starts on the main thread and switches to Default; getCompressedFilePath suspends until
        // compression finishes and the upload has been handed on.
        launch {
            withContext(Dispatchers.Default) {
                // getting compressed file path
                getCompressedFilePath(oldPath, newPath, forUserId)
            }
        }
        // Dispatchers.Main posts the coroutine body for later, so the service is already in the
        // foreground before compression begins.
        startForeground(23, builder.build())
        return START_NOT_STICKY
    }

    /**
     * Called from the compression coroutine, but launch here uses the service scope, so the upload
     * is not a child of getCompressedFilePath's coroutineScope and runs on after it returns.
     */
    internal fun uploadFile(forUserId: Long, file: File, channelMessage: ChannelMessage) {
        var uploadStatus = false
        val notificationManagerCompat = NotificationManagerCompat.from(this)
        // The true flag makes the bar indeterminate, so the max and current values are not shown.
        builder.setProgress(maxProgress, minProgress, true)
                .setContentTitle("Uploading your video.")

        notificationManagerCompat.notify(23, builder.build())
        launch(Dispatchers.IO) {
            // Awaited at once, so uploadStatus is set before it is checked below.
            val result = async {
                uploadStatus = videoUploadTask.uploadVideoToTheServer(forUserId, file, channelMessage)
                Logger.logger("videoUploadTask result = $uploadStatus")
                Logger.logger("videoUploadTask result = ${file.path}")
            }
            result.await()
            // Each outcome is posted under id 24, apart from the foreground notification 23.
            if(uploadStatus){
                val completeNotificationManager = NotificationManagerCompat.from(this@VideoUploadingService)
                builder
                        .setContentTitle("Video upload complete.")
                        .setOngoing(false)
                        .setProgress(0, 0, false)
                completeNotificationManager.notify(24, builder.build())
                if (activeUploads.decrementAndGet() == 0) this@VideoUploadingService.stopSelf()
            }else{
                val failedNotificationManager = NotificationManagerCompat.from(this@VideoUploadingService)
                builder
                        .setContentTitle("Sorry. Video uploading failed.")
                        .setOngoing(false)
                        .setProgress(0, 0, false)
                        .setAutoCancel(true)
                failedNotificationManager.notify(24, builder.build())
                if (activeUploads.decrementAndGet() == 0) this@VideoUploadingService.stopSelf()
            }
            // Runs after both success and failure, removing the compressed file that this call
            // uploaded.
            try {
                val fileToDelete = file
                fileToDelete.delete()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }



    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    /**
     * Set in onStartCommand; both other methods that use it run only after that.
     */
    private lateinit var builder: NotificationCompat.Builder
    private val maxProgress: Int = 100
    private var minProgress: Int = 0
    private val sJob: Job = SupervisorJob()
    /**
     * Counts uploads started and not yet finished; stopSelf runs only when it drops to 0.
     */
    private val activeUploads = AtomicInteger(0)

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Returns the shared filePath field, which holds the path written by the most recent
     * compression.
     */
    internal suspend fun getCompressedFilePath(oldPath: String, newPath: String, forUserId: Long ): String {
        val notificationManagerCompat = NotificationManagerCompat.from(this)
        builder.setProgress(maxProgress, minProgress, true)
                .setContentTitle("Preparing video for upload")
        notificationManagerCompat.notify(23, builder.build())
        coroutineScope {
            launch(Dispatchers.IO) {
                val result = async {
                    // The service itself is passed as the context the compression task receives.
                    val compressedPath = videoUploadTask.compressVideo(oldPath, newPath, this@VideoUploadingService)
                    filePath = compressedPath
                    Logger.logger("selectedVideoUri = $compressedPath")
                    uploadFile(forUserId, File(compressedPath), channelMessage)}
                result.await()
            }
        }
        return filePath
    }
}
