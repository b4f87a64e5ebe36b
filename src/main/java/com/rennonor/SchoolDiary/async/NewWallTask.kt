/*
 * Downloads one media attachment for a user through the app's Retrofit ChannelMediaService and
 * hands the bytes to a listener. fetchAttachment first builds a progress dialog if the weak
 * context is still alive. It then launches a coroutine on the main thread that awaits the request
 * and copies the response body into a byte array on the IO dispatcher. Back on the main thread it
 * reports onSuccess or onError and dismisses the dialog.
 */
package com.rennonor.SchoolDiary.async

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.widget.Toast
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.listener.CustomListener
import com.rennonor.SchoolDiary.services.ChannelMediaService
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.services.awaitResult
import com.rennonor.SchoolDiary.util.Logger
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody

class NewWallTask {

    class FetchAttachment(private val contextRef: WeakReference<Context>, private val userListener: CustomListener.GetRecordedVWeetListener, val url: String, private val forUserId: Long) {

        fun fetchAttachment() {

            val retrofit = (AppRennonor.getAppContext() as AppRennonor).netComponent.retrofit

            val fetch = retrofit.create<ChannelMediaService>(ChannelMediaService::class.java)

            // The progress dialog is only shown while the hosting activity is still alive
            val pgBar = contextRef.get()?.let { context ->
                val dialog = ProgressDialog(context)
                // The cast requires the referenced context to be an Activity. A finishing activity
                // still gets a dialog object, just not shown, so the later dismiss call runs
                // either way.
                if (!(context as Activity).isFinishing) {
                    dialog.show()
                }
                dialog
            }

            // The Main dispatcher lets the listener callbacks, toast and dismiss touch the UI
            // directly; only the stream copy is moved off to IO.
            GlobalScope.launch(Dispatchers.Main) {
                val request = fetch.fetchMediaAttachment(forUserId, url)
                val result = request.awaitResult()
                if(result is Result.Ok) {
                    Logger.logger("Server contacted and has file")
                    // Reads the body in 1024-byte chunks until read returns -1. Any exception
                    // while copying yields null, which the branch below turns into onError.
                    val fileByteArray = withContext(Dispatchers.IO) {
                        val body = (result.value as ResponseBody)
                        val inStream = body.byteStream()
                        val outputStream = ByteArrayOutputStream()
                        try {
                            val data = ByteArray(1024)
                            var count = 0
                            while (-1 != inStream.read(data).also { count = it }) {
                                outputStream.write(data, 0, count)
                            }
                            outputStream.flush()
                            outputStream.close()
                            inStream.close()
                            outputStream.toByteArray()
                        } catch (e: Exception) {
                            e.printStackTrace();
                            Logger.logger("File Streaming: " + e)
                            null
                        } finally {
                            outputStream.flush()
                            outputStream.close()
                            inStream.close()
                        }

                    }

                    if (fileByteArray != null) {
                        Logger.logger("***DATA:" + fileByteArray.size)
                        try {
                            // An exception thrown by the listener's own onSuccess is caught and
                            // reported as onError, so one download can reach both callbacks.
                            userListener.onSuccess(fileByteArray, forUserId)
                        } catch (e: Exception) {
                            e.printStackTrace()
                            userListener.onError()
                        }

                    } else {
                        userListener.onError()
                    }
                } else {
                    // Any non-Ok result gets onError plus a short toast built from the application
                    // context rather than the activity.
                    userListener.onError()
                    Toast.makeText(AppRennonor.getAppContext(), AppRennonor.getAppContext()!!.getResources().getString(R.string.error_occured_At_server_please_try_again), Toast.LENGTH_SHORT).show()
                }
                // pgBar is null only when the weak reference was already cleared when
                // fetchAttachment started.
                if (pgBar != null)
                    pgBar.dismiss()
            }
        }
    }
}
