/*
 * Records downloaded daycare photos in the StaticMedia table and reads them back as MediaDetails
 * pointing at files in external storage. addDaycarePhotosInStaticMedia writes one row for each new
 * url and referenceType. getDaycarePhotosMediaPaths lists every row by timestamp and derives each
 * local file path from the url instead of storing it.
 */
package com.rennonor.SchoolDiary.datalayer

import android.content.ContentValues
import android.os.Environment
import com.rennonor.SchoolDiary.pojo.DaycareMediaRequest
import com.rennonor.SchoolDiary.pojo.MediaDetails
import com.rennonor.SchoolDiary.util.DateUtils
import java.io.File
import java.util.Calendar

/**
 * Media the app saved on the device outside chats and notices (daycare photos), kept in
 * StaticMedia so My Downloads can list them.
 */
class MediaQueries : AppRennonorDbContext() {

    /**
     * Every item is stored with the same timestamp, taken from cal.
     */
    fun addDaycarePhotosInStaticMedia(forUserId: Long, referenceType: String, cal: Calendar, vararg mediaList: DaycareMediaRequest) {
        val db = getDb(forUserId)
        // The calendar time is converted with DateUtils.localToGMT. The resulting text is what
        // getDaycarePhotosMediaPaths sorts on.
        val timestamp = DateUtils.localToGMT(cal.time)
        for (media in mediaList) {
            // Items without a url are skipped, because the url is both the duplicate key and the
            // source of the file name.
            val url = media.url ?: continue
            // A photo already listed is not added twice.
            val exists = db.query("StaticMedia", arrayOf("url"), "url = ? AND referenceType = ?",
                    arrayOf(url, referenceType), null, null, null).use { it.moveToFirst() }
            // The duplicate check pairs url with referenceType, so the same url under another
            // referenceType gets a row of its own.
            if (exists) continue
            val values = ContentValues()
            values.put("referenceType", referenceType)
            values.put("url", url)
            values.put("fileName", media.fileName)
            values.put("mimeType", media.mimeType)
            values.put("thumbUrl", media.thumbUrl)
            values.put("attachmentId", media.attachmentId)
            values.put("timestamp", timestamp)
            db.insert("StaticMedia", null, values)
        }
    }

    /**
     * The photos are saved under the images folder with the last path segment of their url as
     * name.
     */
    fun getDaycarePhotosMediaPaths(forUserId: Long): ArrayList<MediaDetails> {
        val mediaDetailsList = ArrayList<MediaDetails>()
        val folder = Environment.getExternalStorageDirectory().path + "/School Diary/Media/School Diary Images/"
        // Rows of every referenceType are read, ordered by the timestamp column as text.
        getDb(forUserId).query("StaticMedia", null, null, null, null, null, "timestamp").use { cursor ->
            while (cursor.moveToNext()) {
                val url = cursor.getString(cursor.getColumnIndex("url"))
                val mediaDetails = MediaDetails()
                mediaDetails.mediaUrl = url
                // File(url).name keeps the text after the last slash, so a url ending in
                // /a/b/photo.jpg maps to the images folder plus photo.jpg.
                mediaDetails.mediaPath = folder + File(url).name
                // A row stored without a mimeType is reported as image/jpg.
                mediaDetails.type = cursor.getString(cursor.getColumnIndex("mimeType")) ?: "image/jpg"
                mediaDetails.timestamp = cursor.getString(cursor.getColumnIndex("timestamp"))
                mediaDetailsList.add(mediaDetails)
            }
        }
        return mediaDetailsList
    }
}
