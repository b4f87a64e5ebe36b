/*
 * Accepts one or many shared file URIs, turns them into file paths, and fetches the user's
 * channels from the server. After the user picks a channel, it hands the paths to the channel
 * message screen. The MIME type of the first URI picks the extra key for all paths, so a mixed
 * share is filed under the first file's kind. Every route through onCreate ends in finish: at once
 * on bad input, after the dialog choice or cancel, or on error.
 */
package com.rennonor.SchoolDiary.activity.v2

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rennonor.SchoolDiary.R
import com.rennonor.SchoolDiary.activity.BaseActivity
import com.rennonor.SchoolDiary.async.GetDataFromServer
import com.rennonor.SchoolDiary.listener.IAsyncTaskCompleteListener
import com.rennonor.SchoolDiary.pojo.Channel
import com.rennonor.SchoolDiary.pojo.ResponseData
import com.rennonor.SchoolDiary.util.FileUtils

/**
 * Share target: the files another app shares (one kind at a time) become a notice in the channel
 * the user picks among those he may write to.
 */
class ShareToChannelActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // SEND_MULTIPLE reads the stream list; any other action reads the single stream. Either
        // way a missing extra gives an empty list.
        val uris: List<Uri> = if (intent.action == Intent.ACTION_SEND_MULTIPLE)
            intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM) ?: listOf()
        else listOfNotNull(intent.getParcelableExtra(Intent.EXTRA_STREAM))
        // Tries the resolver's type for the first URI, then the intent's type, then "". An empty
        // string matches no branch below.
        val mimeType = uris.firstOrNull()?.let { contentResolver.getType(it) } ?: intent.type ?: ""
        // URIs with no resolvable path are dropped without notice, so paths can be shorter than
        // uris.
        val paths = ArrayList(uris.mapNotNull { FileUtils.tryGetPath(this, it, mimeType) })
        // Branch order decides overlaps. A type containing "word" becomes multipleDoc before the
        // spreadsheet check, and "text/plain" must match exactly.
        val extra = when {
            mimeType.startsWith("image/") -> "multipleImages"
            mimeType == "application/pdf" -> "multiplePdfs"
            mimeType.startsWith("audio/") -> "multipleAudios"
            mimeType.contains("word") -> "multipleDoc"
            mimeType.contains("excel") || mimeType.contains("spreadsheet") -> "multipleXls"
            mimeType.contains("powerpoint") || mimeType.contains("presentation") -> "multiplePpt"
            mimeType == "text/plain" -> "multipleTxt"
            else -> null
        }
        if (extra == null || paths.isEmpty()) {
            Toast.makeText(this, R.string.please_try_again, Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        GetDataFromServer(object : IAsyncTaskCompleteListener<ResponseData> {
            override fun OnTaskSuccess(result: ResponseData, callQueueId: Int) {
                val all: ArrayList<Channel>? = Gson().fromJson(result.response, object : TypeToken<ArrayList<Channel>>() {}.type)
                // Only writable channels are offered. A null reply or no writable channel finishes
                // silently, without a dialog.
                val channels = all?.filter { it.isCanWrite } ?: listOf()
                if (channels.isEmpty()) {
                    finish()
                    return
                }
                AlertDialog.Builder(this@ShareToChannelActivity)
                    .setTitle(R.string.noticeboard)
                    .setItems(channels.map { it.name }.toTypedArray()) { _, which ->
                        startActivity(Intent(this@ShareToChannelActivity, ExternalShareChannelMsgCreateActivity::class.java)
                            .putExtra("CHANNEL", Gson().toJson(channels[which]))
                            .putStringArrayListExtra(extra, paths))
                        finish()
                    }
                    .setOnCancelListener { finish() }
                    .show()
            }

            override fun OnTaskError(result: ResponseData?, callQueueId: Int) {
                Toast.makeText(this@ShareToChannelActivity, R.string.please_try_again, Toast.LENGTH_SHORT).show()
                finish()
            }
        }, 1, 1).InitialiseRequest(this, "https://portal.example/api/channels", null, loggedInUserId)
    }
}
