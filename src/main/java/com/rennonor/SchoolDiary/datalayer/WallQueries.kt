/*
 * Reads chat rows from chatDetailTable in the database that the inherited getDb opens for a given
 * user id. One query finds the earliest timestamp, and the other gathers the media rows exchanged
 * between two users into MediaDetails objects. Each method opens its own cursor and closes it in a
 * finally block, so no cursor or query state is kept between calls.
 */
package com.rennonor.SchoolDiary.datalayer

import android.database.Cursor
import android.text.TextUtils
import com.rennonor.SchoolDiary.pojo.MediaDetails
import com.rennonor.SchoolDiary.util.Logger

class WallQueries : AppRennonorDbContext() {
    // Returns the oldest chat timestamp, or an empty string if none could be read.
    fun getOlderThanDateAndTime(forUserId: Long): String {
        val db = getDb(forUserId)
        var timestamp = ""
        var cursor: Cursor? = null
        // Ascending order with LIMIT 1 yields at most one row, so the loop below runs at most
        // once.
        val selectQuery = "SELECT * from chatDetailTable ORDER BY timestamp ASC LIMIT 1"
        try {
            cursor = db.rawQuery(selectQuery, null)
            if (cursor != null && cursor.moveToNext()) {
                do {
                    try {
                        // With at most one row, a failed column read stops the loop while
                        // timestamp is still empty.
                        timestamp = cursor.getString(cursor.getColumnIndex("timestamp"))
                    } catch (e: Exception) {
                        e.printStackTrace()
                        break
                    }

                } while (cursor.moveToNext())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // The finally block still closes the cursor before this return.
            return timestamp
        } finally {
            cursor?.close()
        }
        return timestamp
    }

    fun getMediaBetweenTwoUsers(forUserId: Long, otherUserId: Long): ArrayList<MediaDetails> {
        val mediaDetailList = ArrayList<MediaDetails>()
        // Both id columns must fall within the pair, so messages in either direction match: ids 5
        // and 9 give IN (5, 9) on both columns. Rows with a null or empty msgType are left out.
        val selectQuery = "SELECT  * FROM chatDetailTable WHERE " +
                "createdById IN (" + forUserId + ", " + otherUserId + ") AND " +
                " recipientId IN (" + forUserId + ", " + otherUserId + ") AND " +
                "msgType IS NOT NULL AND " +
                " msgType != ''"
        Logger.logger("selectQuery getAllMediaPaths = $selectQuery")
                var cursor: Cursor? = null
        try {
            // There is no catch here, so a query or column error reaches the caller after the
            // finally block closes the cursor.
            cursor = getDb(forUserId).rawQuery(selectQuery, null)

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val mediaDetails = MediaDetails()
                    mediaDetails.mediaUrl = cursor.getString(cursor.getColumnIndex("mediaUrl"))
                    mediaDetails.mediaPath = cursor.getString(cursor.getColumnIndex("mediaPath"))
                    mediaDetails.type = cursor.getString(cursor.getColumnIndex("msgType"))
                    val contact = MediaDetails.Contact()
                    // The contact names come from the recipient columns, whichever user sent the
                    // message.
                    contact.firstName = cursor.getString(cursor.getColumnIndex("recipientFirstName"))
                    contact.lastName = cursor.getString(cursor.getColumnIndex("recipientLastname"))
                    mediaDetails.contact = contact
                    mediaDetails.timestamp = cursor.getString(cursor.getColumnIndex("timestamp"))
                    // Rows with no stored media path are dropped, so the list can be shorter than
                    // the number of rows read.
                    if (mediaDetails.mediaPath != null && !TextUtils.isEmpty(mediaDetails.mediaPath)) {
                        mediaDetailList.add(mediaDetails)
                    }
                } while (cursor.moveToNext())
            }
        } finally {
            cursor?.close()
        }
        return mediaDetailList
    }
}
