/*
 * Reads channel messages and their attachments from a per-user SQLite database, and writes channel
 * list rows and reply thread ids back to it. Both message readers build a raw query, walk the
 * cursor row by row into ChannelMessage objects, and then run a second query through
 * getChannelAttachments for each message. A page of N messages therefore costs N+1 queries. Each
 * cursor is closed in a finally block. addChannels empties the channel table before inserting, so
 * it replaces the stored list rather than merging into it.
 */
package com.rennonor.SchoolDiary.datalayer

import android.content.ContentValues
import android.database.Cursor
import android.text.TextUtils
import com.google.gson.Gson
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.pojo.Attachment
import com.rennonor.SchoolDiary.pojo.Channel
import com.rennonor.SchoolDiary.pojo.ChannelMessage
import com.rennonor.SchoolDiary.pojo.CreatedBy
import com.rennonor.SchoolDiary.util.Logger

/**
 * Holds no state of its own: every method gets its database handle from the inherited getDb, keyed
 * by a user id.
 */
class ChannelQueries : AppRennonorDbContext() {

    /**
     * Returns up to limit messages of channelType in the given academic year whose text contains
     * every search word, newest updatedOn first. When lastUpdatedOn is given, only messages
     * strictly older than it are returned, so passing the last item's updatedOn fetches the next
     * page.
     */
    fun getChannelSearchMessage(forUserId: Long, searchText: String, channelType: String,
                                academicYearId: Long, limit: Int, lastUpdatedOn: String?): ArrayList<ChannelMessage> {
        val ch_msg_list = ArrayList<ChannelMessage>()    // Channel Message List
        var channelMessagesCursor: Cursor? = null
        // Splits on single spaces, so "math test" gives two words that must both match. A double
        // space yields an empty word whose pattern "%%" matches any non-null text.
        val searchTexts = searchText.split(" ", ignoreCase = true)
        // Bound values in placeholder order: type, optional updatedOn, then one pattern per search word
        val selectionArgs = ArrayList<String>()
        selectionArgs.add(channelType)
        // This must be added before the search patterns, because the "updatedOn < ?" placeholder
        // comes before the LIKE placeholders in the query text.
        if (lastUpdatedOn != null) selectionArgs.add(lastUpdatedOn)
        // Each word is trimmed and wrapped for a substring match, for example "math" becomes
        // "%math%".
        searchTexts.mapTo(selectionArgs) { "%" + it.trim() + "%" }
        // Example with two words, no lastUpdatedOn, year 5 and limit 20: "... academicYearId = 5
        // AND text like ? AND text like ? order by updatedOn desc limit 20" with args [type,
        // "%math%", "%test%"]. academicYearId and limit are concatenated into the SQL, while type
        // and the patterns are bound.
        val selectQuery = if (lastUpdatedOn == null) "select * from ChannelMessages where type = ? COLLATE NOCASE AND academicYearId = " + academicYearId + " AND" + TextUtils.join(" AND ", searchTexts.map { " text like ? " }) + " order by updatedOn desc limit " + limit else "select * from ChannelMessages where type = ? COLLATE NOCASE AND academicYearId = " + academicYearId + " AND updatedOn < ? AND" + TextUtils.join(" AND ", searchTexts.map { " text like ? " }) + " order by updatedOn desc limit " + limit
        Logger.logger("Search_selectQuery = $selectQuery")
        try {
            channelMessagesCursor = getDb(forUserId).rawQuery(selectQuery, selectionArgs.toTypedArray())
            // An empty result makes moveToFirst return false, so an empty list is returned.
            if (channelMessagesCursor != null && channelMessagesCursor.moveToFirst()) {
                do {
                    val current_message = ChannelMessage()

                    current_message.messageId = channelMessagesCursor.getLong(channelMessagesCursor.getColumnIndex("messageId"))
                    current_message.createdOn = channelMessagesCursor.getString(channelMessagesCursor.getColumnIndex("createdOn"))
                    current_message.updatedOn = channelMessagesCursor.getString(channelMessagesCursor.getColumnIndex("updatedOn"))
                    current_message.channelId = channelMessagesCursor.getLong(channelMessagesCursor.getColumnIndex("channelId"))
                    // integerToBoolean treats only 1 as true; 0 or any other stored integer reads
                    // as false.
                    current_message.setSticky(integerToBoolean(channelMessagesCursor.getInt(channelMessagesCursor.getColumnIndex("sticky"))))
                    current_message.isReplyEnabled = integerToBoolean(channelMessagesCursor.getInt(channelMessagesCursor.getColumnIndex("isReplyEnabled")))
                    // The replyThreadId column is the one saveThreadIdInDB writes.
                    current_message.threadId = channelMessagesCursor.getLong(channelMessagesCursor.getColumnIndex("replyThreadId"))
                    current_message.text = channelMessagesCursor.getString(channelMessagesCursor.getColumnIndex("text"))
                    current_message.type = channelMessagesCursor.getString(channelMessagesCursor.getColumnIndex("type"))
                    // The creator is stored as two flat columns on the message row and rebuilt
                    // here into a nested CreatedBy.
                    val createdBy = CreatedBy()
                    createdBy.firstName = channelMessagesCursor.getString(channelMessagesCursor.getColumnIndex("CreatedByFirstName"))
                    createdBy.lastName = channelMessagesCursor.getString(channelMessagesCursor.getColumnIndex("CreatedByLastName"))
                    current_message.createdBy = createdBy
                    current_message.channelName = channelMessagesCursor.getString(channelMessagesCursor.getColumnIndex("channelName"))
                    current_message.status = channelMessagesCursor.getString(channelMessagesCursor.getColumnIndex("status"))
                    current_message.subType = channelMessagesCursor.getString(channelMessagesCursor.getColumnIndex("subType"))
                    current_message.academicYearId = channelMessagesCursor.getString(channelMessagesCursor.getColumnIndex("academicYearId"))

                    // One extra query per message, run on the same user's database.
                    current_message.attachments = getChannelAttachments(forUserId, current_message.messageId)
                    ch_msg_list.add(current_message)

                } while (channelMessagesCursor.moveToNext())
            }
        } finally {
            // Closing in finally releases the cursor even when rawQuery, a column lookup or the
            // attachment query throws.
            channelMessagesCursor?.close()
        }
        return ch_msg_list
    }

    /**
     * Returns every ChannelAttachment row for the message, in whatever order the table yields
     * since there is no ORDER BY. It returns an empty list when there are none.
     */
    fun getChannelAttachments(forUserId: Long, messageId: Long): ArrayList<Attachment> {
        // messageId is a Long, so concatenating it needs no quoting or binding.
        val ListSelectQuery = "SELECT  * FROM ChannelAttachment WHERE messageId =" + messageId
        var chennelAttachmentcursor: Cursor? = null
        val al = ArrayList<Attachment>()
        try {
            chennelAttachmentcursor = getDb(forUserId).rawQuery(ListSelectQuery, null)
            if (chennelAttachmentcursor != null && chennelAttachmentcursor.moveToFirst()) {
                do {
                    val attachment = Attachment()
                    attachment.attachmentId = chennelAttachmentcursor.getLong(chennelAttachmentcursor.getColumnIndex("attachmentId"))
                    attachment.fileName = chennelAttachmentcursor.getString(chennelAttachmentcursor.getColumnIndex("fileName"))
                    attachment.mimeType = chennelAttachmentcursor.getString(chennelAttachmentcursor.getColumnIndex("mimeType"))
                    attachment.thumbUrl = chennelAttachmentcursor.getString(chennelAttachmentcursor.getColumnIndex("thumbUrl"))
                    attachment.url = chennelAttachmentcursor.getString(chennelAttachmentcursor.getColumnIndex("url"))
                    al.add(attachment)
                } while (chennelAttachmentcursor.moveToNext())
            }
        } finally {
            if (chennelAttachmentcursor != null) chennelAttachmentcursor.close()
        }
        return al
    }

    /**
     * Stores threadId in replyThreadId of the row whose messageId matches. It uses the logged-in
     * user's database rather than a passed user id. If no row matches, the update changes nothing
     * and reports no error.
     */
    fun saveThreadIdInDB(threadId: Long, channelMessageId: Long) {
        val values = ContentValues()
        values.put("replyThreadId", threadId.toString())
        val db = getDb(AppRennonor.getLoggedInUserId())
        // When getDb returns null, the thread id is silently not saved.
        if (db != null) {
            db.update("ChannelMessages", values, "messageId = ?", arrayOf(channelMessageId.toString()))
        }
    }

    /**
     * Returns up to limit messages of one channel and type, newest updatedOn first, each with its
     * attachments.
     */
    fun getChannelTabMessages(channelId: Long, limit: Int, type: String, forUserId: Long): ArrayList<ChannelMessage> {
        val ch_msg_list = ArrayList<ChannelMessage>()
        var channelMessagesCursor: Cursor? = null
        // Grouping by messageId returns one row for each message, so messages with the same
        // updatedOn each come back as their own entry.
        val ListSelectQuery = "SELECT  * FROM ChannelMessages WHERE channelId = " + channelId + " AND type= ? group by messageId ORDER BY updatedOn DESC limit " + limit
        try {
            // type is bound as an argument, while channelId and limit are concatenated into the
            // SQL.
            channelMessagesCursor = getDb(forUserId).rawQuery(ListSelectQuery, arrayOf(type))
            if (channelMessagesCursor != null && channelMessagesCursor.moveToFirst()) {
                do {
                    val current_message = ChannelMessage()
                    current_message.messageId = channelMessagesCursor.getLong(channelMessagesCursor.getColumnIndex("messageId"))
                    current_message.createdOn = channelMessagesCursor.getString(channelMessagesCursor.getColumnIndex("createdOn"))
                    current_message.updatedOn = channelMessagesCursor.getString(channelMessagesCursor.getColumnIndex("updatedOn"))
                    current_message.channelId = channelMessagesCursor.getLong(channelMessagesCursor.getColumnIndex("channelId"))
                    current_message.setSticky(integerToBoolean(channelMessagesCursor.getInt(channelMessagesCursor.getColumnIndex("sticky"))))
                    current_message.isReplyEnabled = integerToBoolean(channelMessagesCursor.getInt(channelMessagesCursor.getColumnIndex("isReplyEnabled")))
                    current_message.threadId = channelMessagesCursor.getLong(channelMessagesCursor.getColumnIndex("replyThreadId"))
                    current_message.text = channelMessagesCursor.getString(channelMessagesCursor.getColumnIndex("text"))
                    current_message.type = channelMessagesCursor.getString(channelMessagesCursor.getColumnIndex("type"))
                    val createdBy = CreatedBy()
                    createdBy.firstName = channelMessagesCursor.getString(channelMessagesCursor.getColumnIndex("CreatedByFirstName"))
                    createdBy.lastName = channelMessagesCursor.getString(channelMessagesCursor.getColumnIndex("CreatedByLastName"))
                    current_message.createdBy = createdBy
                    current_message.channelName = channelMessagesCursor.getString(channelMessagesCursor.getColumnIndex("channelName"))
                    current_message.status = channelMessagesCursor.getString(channelMessagesCursor.getColumnIndex("status"))
                    current_message.subType = channelMessagesCursor.getString(channelMessagesCursor.getColumnIndex("subType"))
                    current_message.academicYearId = channelMessagesCursor.getString(channelMessagesCursor.getColumnIndex("academicYearId"))
                    // One attachment query per message, as in the search path.
                    current_message.attachments = getChannelAttachments(forUserId, current_message.messageId)
                    ch_msg_list.add(current_message)
                } while (channelMessagesCursor.moveToNext())
            }
        } finally {
            if (channelMessagesCursor != null) channelMessagesCursor.close()
        }
        return ch_msg_list
    }

    /**
     * Replaces the whole ChennelList table with the given channels. Each row takes its isPinned
     * value from whichever pin list holds the same channelId.
     */
    fun addChannels(forUserId: Long, channels: ArrayList<Channel>?, pinnedChannels: ArrayList<Channel>, unPinnedChannels: ArrayList<Channel>) {
        Logger.logger("Adding Channel start=" + Gson().toJson(channels))
        // Deleting first means that a null or empty channels list leaves the table empty.
        getDb(forUserId).delete("ChennelList", null, null)
        if (channels != null) {
            for (channel in channels) {

                val values = ContentValues()
                values.put("channelId", channel.channelId)
                values.put("name", channel.name)
                values.put("canWrite", channel.isCanWrite)
                values.put("type", channel.type)

                values.put("unreadMessagesCount", channel.unreadMessagesCount)
                values.put("unreadNewsMessagesCount", channel.unreadNewsMessagesCount)
                values.put("unreadAlertMessagesCount", channel.unreadAlertMessagesCount)
                values.put("unreadHomeworkMessagesCount", channel.unreadHomeworkMessagesCount)
                values.put("vcURL", channel.vcUrl)
                values.put("wbURL", channel.wbUrl)

                values.put("vcLastNVideoUsers", channel.vcLastNVideoUsers)

                // The first match in pinnedChannels supplies isPinned.
                for (obj in pinnedChannels) {
                    if (channel.channelId == obj.channelId) {
                        values.put("isPinned", obj.isPinned)
                        break
                    }
                }
                // unPinnedChannels is checked second, so if a channelId is in both lists, the
                // unpinned value overwrites the pinned one. If it is in neither, isPinned is left
                // out of the insert.
                for (obj in unPinnedChannels) {
                    if (channel.channelId == obj.channelId) {
                        values.put("isPinned", obj.isPinned)
                        break
                    }
                }


                // Stored as 1 or 0, which matches what integerToBoolean treats as true and false
                // on read.
                values.put("showVcIcon", if (channel.isEnableVC) 1 else 0)
                // Each channel is a separate insert with no enclosing transaction, so the delete
                // and the inserts are not applied as one unit.
                getDb(forUserId).insert("ChennelList", null, values)
            }
        }
    }

    /**
     * Only exactly 1 maps to true, so the writers of these columns must store 1 for true.
     */
    fun integerToBoolean(value: Int): Boolean {
        return value == 1
    }
}
