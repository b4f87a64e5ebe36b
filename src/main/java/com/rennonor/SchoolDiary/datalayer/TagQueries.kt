/*
 * Reads and writes tag data in the per-user SQLite database returned by getDb: the TagEntries list
 * of tag names, the NoticeTags and AttachmentTags link tables, and message and attachment rows
 * filtered by those tags. Every method opens the database for the given forUserId, so each user's
 * tags are kept apart. Writes to the link tables look for an existing pair first and insert only
 * when none is found. Reads join the link tables back to TagEntries to attach tag names. The two
 * message filters build their WHERE clauses by string concatenation, bind only type, date and
 * keyword values as arguments, and fill each ChannelMessage's attachments through
 * getChannelAttachments.
 */
package com.rennonor.SchoolDiary.datalayer

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteStatement
import android.text.TextUtils

import com.google.gson.Gson
import com.rennonor.SchoolDiary.pojo.Attachment
import com.rennonor.SchoolDiary.pojo.AttachmentTag
import com.rennonor.SchoolDiary.pojo.ChannelMessage
import com.rennonor.SchoolDiary.pojo.CreatedBy
import com.rennonor.SchoolDiary.pojo.NoticeTag
import com.rennonor.SchoolDiary.pojo.Tags
import com.rennonor.SchoolDiary.util.Logger

/**
 * Gets getDb from AppRennonorDbContext and has no fields of its own, so its methods share no state
 * here and can be called in any order.
 */
class TagQueries : AppRennonorDbContext() {

    /**
     * Inserts one TagEntries row, and a null id is stored as SQL NULL by ContentValues.
     * SQLiteDatabase.insert reports a failed insert, such as a duplicate key, by returning -1
     * rather than by throwing.
     */
    fun addTag(id: Long?, name: String, forUserId: Long) {
        val db = getDb(forUserId)
        val values = ContentValues()
        values.put("tagId", id)
        values.put("tagId", id)
        values.put("tagName", name)
        db.insert("TagEntries", null, values)
    }

    /**
     * Returns every tag in TagEntries, sorted by name in ascending order. Any exception while
     * reading is printed, and the rows read so far are still returned, so a query that fails at
     * once gives an empty list rather than an error.
     */
    fun getAllNoticeBoardTags(forUserId: Long): ArrayList<Tags> {
        val semesterList = ArrayList<Tags>()
        var c: Cursor? = null
        try {
            c = getDb(forUserId).rawQuery(
                "SELECT * FROM TagEntries", null
            )
            if (c != null && c.moveToNext()) {
                do {
                    val id = c.getLong(c.getColumnIndex("tagId"))
                    val name = c.getString(c.getColumnIndex("tagName"))
                    var semster = Tags(id, name)
                    semesterList.add(semster)
                } while (c.moveToNext())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            c?.close()
        }

        // sortedBy returns a read-only List, so it is copied into a new ArrayList. The sort is
        // stable, so tags with equal names keep their table order.
        return ArrayList(semesterList.sortedBy { it.name })
    }

    /**
     * For each pair, inserts a NoticeTags row only when no row with the same tagId and messageId
     * exists, and each insert runs in its own transaction. VALUES is positional, so the binding
     * order messageId, tagId, isOwned must match the table's column order.
     */
    fun addNoticeTag(assignedTags: ArrayList<NoticeTag>, forUserId: Long) {

        val db = getDb(forUserId)

        for (i in 0 until assignedTags.size) {
            val query =
                "SELECT * FROM NoticeTags WHERE tagId = ${assignedTags[i].tagId} AND  messageId = ${assignedTags[i].messageId} "
            val isEntryExist = db.rawQuery(query, null).moveToFirst()
            if (!isEntryExist) {
                val statement: SQLiteStatement? =
                    db?.compileStatement("INSERT OR REPLACE INTO NoticeTags VALUES (?,?,?);")
                db.beginTransaction()
                if (assignedTags.size > 0) {
                    statement?.bindLong(1, assignedTags[i].messageId)
                    statement?.bindLong(2, assignedTags[i].tagId)
                    // isOwned is stored as its decimal text, so 1 becomes "1". getNoticeTags
                    // parses it back with Integer.parseInt, so it must stay a plain integer.
                    statement?.bindString(3, "${assignedTags[i].isOwned}")
                    statement?.execute()
                }
                db.setTransactionSuccessful()
                db.endTransaction()
            }
        }
    }

    /**
     * Follows the same flow as addNoticeTag for AttachmentTags, binding attachmentId, tagId and
     * isOwned in that column order.
     */
    fun addAttachmentTag(tags: ArrayList<AttachmentTag>, forUserId: Long) {

        val db = getDb(forUserId)

        for (i in 0 until tags.size) {
            val query =
                "SELECT * FROM AttachmentTags WHERE tagId = ${tags[i].tagId} AND  attachmentId = ${tags[i].attachmentId} "
            val isEntryExist = db.rawQuery(query, null).moveToFirst()
            if (!isEntryExist) {
                val statement: SQLiteStatement? =
                    db?.compileStatement("INSERT OR REPLACE INTO AttachmentTags VALUES (?,?,?);")
                db.beginTransaction()
                if (tags.size > 0) {
                    statement?.bindLong(1, tags[i].attachmentId)
                    statement?.bindLong(2, tags[i].tagId)
                    statement?.bindString(3, "${tags[i].isOwned}")
                    statement?.execute()
                }
                db.setTransactionSuccessful()
                db.endTransaction()
            }
        }
    }

    /**
     * Deletes the NoticeTags row for each messageId and tagId pair. A pair with no row deletes
     * nothing, and the tag's TagEntries row is kept.
     */
    fun deleteNoticeTag(tag: ArrayList<NoticeTag>, forUserId: Long) {
        val db = getDb(forUserId)

        for (item in 0 until tag.size) {
            val query = "messageId = ${tag[item].messageId} AND tagId = ${tag[item].tagId}"
            db?.delete("NoticeTags", query, null)
        }
    }

    /**
     * Works like deleteNoticeTag, but removes attachment links from AttachmentTags.
     */
    fun deleteAttachmentTag(tag: ArrayList<AttachmentTag>, forUserId: Long) {
        val db = getDb(forUserId)

        for (item in 0 until tag.size) {
            val query = "attachmentId = ${tag[item].attachmentId} AND tagId = ${tag[item].tagId}"
            db?.delete("AttachmentTags", query, null)
        }
    }

    /**
     * Runs one joined query per message id and appends the results in the order of the input list.
     * With [5, 9], all tags of message 5 come before those of message 9. Links whose tagId has no
     * TagEntries row are dropped by the inner join.
     */
    fun getNoticeTags(
        messageId: ArrayList<Long>,
        forUserId: Long
    ): ArrayList<NoticeTag> {
        val list = ArrayList<NoticeTag>()
        val db = getDb(forUserId)

        for (i in 0 until messageId.size) {
            val _list = ArrayList<NoticeTag>()

            val query =
                "SELECT TagEntries.tagName, NoticeTags.tagId, NoticeTags.messageId, NoticeTags.isOwned FROM NoticeTags INNER JOIN  TagEntries ON TagEntries.tagId = NoticeTags.tagId WHERE messageId = ${messageId[i]}"

            var c: Cursor? = null

            try {
                c = db.rawQuery(query, null)
                if (c != null && c.moveToNext()) {

                    do {
                        val rTagId = c.getLong(c.getColumnIndex("tagId"))
                        val rtagName = c.getString(c.getColumnIndex("tagName"))
                        val rmessageId = c.getLong(c.getColumnIndex("messageId"))
                        var risOwned = c.getString(c.getColumnIndex("isOwned"))
                        // A non-numeric isOwned throws NumberFormatException out of this method,
                        // and the finally block still closes the cursor.
                        val listTags = NoticeTag(rTagId, rtagName, rmessageId, Integer.parseInt(risOwned))
                        _list.add(listTags)
                    } while (c.moveToNext())
                }
            } finally {
                c?.close()
            }
            list.addAll(_list)
        }
        return list
    }

    /**
     * Works like getNoticeTags for a single attachment: for each link of the given attachmentId it
     * returns the tag name, tagId, attachmentId and isOwned.
     */
    fun getAttachmentTags(
        attachmentId: Long,
        forUserId: Long
    ): ArrayList<AttachmentTag> {
        val list = ArrayList<AttachmentTag>()
        val db = getDb(forUserId)

        val query =
            "SELECT TagEntries.tagName, AttachmentTags.tagId, AttachmentTags.attachmentId, AttachmentTags.isOwned FROM AttachmentTags INNER JOIN  TagEntries ON TagEntries.tagId = AttachmentTags.tagId WHERE attachmentId = $attachmentId"
        val c = db.rawQuery(
            query,
            null
        )
        if (c != null && c.moveToNext()) {

            do {
                val rTagId = c.getLong(c.getColumnIndex("tagId"))
                val rtagName = c.getString(c.getColumnIndex("tagName"))
                val rattachmentId = c.getLong(c.getColumnIndex("attachmentId"))
                var risOwned = c.getString(c.getColumnIndex("isOwned"))
                val listTags =
                    AttachmentTag(rTagId, rtagName, rattachmentId, Integer.parseInt(risOwned))
                list.add(listTags)
            } while (c.moveToNext())
        }
        return list
    }

    /**
     * Returns the largest tagId in TagEntries. The aggregate query yields one row, so the loop
     * reads it once, and the initial 0 is returned only when the cursor has no row.
     */
    fun getTagId(forUserId: Long): Long? {
        val db = getDb(forUserId)
        var tagId: Long? = 0

        val query =
            "SELECT MAX(tagId) FROM TagEntries"

        val c = db.rawQuery(
            query,
            null
        )
        if (c != null && c.moveToFirst()) {

            do {
                tagId = c.getLong(0)
            } while (c.moveToNext())
        }
        return tagId
    }

    /**
     * Returns the url of every ChannelAttachment linked to any of the given tags, with one
     * equality per tag joined by OR; [2, 4] gives "TagEntries.tagId = '2' OR TagEntries.tagId =
     * '4'". There is no GROUP BY or DISTINCT, so an attachment that carries several of the tags
     * appears once per matching tag.
     */
    fun getAttachmentsTagsForMyDownlaods(
        tagIds: ArrayList<Long>,
        forUserId: Long
    ): ArrayList<String> {
        val db = getDb(forUserId)
        val attacments = ArrayList<String>()
        var string = ""
        for (i in 0 until tagIds.size) {
            string = string + "TagEntries.tagId = '" + tagIds[i] + "'"
            if (i != tagIds.size - 1) {
                string += " OR "
            }
        }
        val query =
            " SELECT ChannelAttachment.url FROM ChannelAttachment INNER JOIN AttachmentTags ON ChannelAttachment.attachmentId = AttachmentTags.attachmentId INNER JOIN TagEntries ON AttachmentTags.tagId = TagEntries.tagId WHERE $string "
        val notices = db.rawQuery(
            query,
            null
        )
        if (notices != null && notices.moveToNext()) {
            do {
                val url = notices.getString(notices.getColumnIndex("url"))
                attacments.add(url)
            } while (notices.moveToNext())
        }
        return attacments
    }

    /**
     * Returns messages of one channel that carry at least one of tagIds, newest updatedOn first,
     * with at most limit rows. An empty tagIds adds no tag condition, so every tagged message of
     * the channel qualifies, while the inner join still leaves out messages with no tag.
     */
    fun getAllNoticeBoardTagsFilter(
        tagIds: ArrayList<Long>,
        channelId: Long,
        limit: Int,
        forUserId: Long,
        type: String,
        lastUpdatedOn: String?
    ): ArrayList<ChannelMessage> {
        val db = getDb(forUserId)
        val notices = ArrayList<ChannelMessage>()
        var string = ""
        for (i in 0 until tagIds.size) {
            if (string == "") {
                string = "$string ( "
            }
            // With tagIds [3, 7] the loop builds " ( TagEntries.tagId = 3 OR TagEntries.tagId =
            // 7". The two checks below close the bracket and put " AND " in front.
            string = string + "TagEntries.tagId = " + tagIds[i]
            if (i != tagIds.size - 1) {
                string += " OR "
            }
        }

        if (string.isNotEmpty()) {
            string += ") "
        }

        if (string.isNotEmpty()) {
            string = " AND $string"
        }

        // For paging, a non-null lastUpdatedOn keeps only messages whose updatedOn is strictly
        // less than it, compared as stored values. This ? follows the type ? in the SQL, which
        // matches the order in which queryArgs is filled below.
        lastUpdatedOn?.let {
            string += " AND ChannelMessages.updatedOn < ? "
        }

        // For a specific type, that type is the first bound argument. For "all" there is no type
        // filter. Grouping by messageId keeps one row per message.
        val query =
            if (type != "all") " SELECT * FROM ChannelMessages INNER JOIN NoticeTags ON ChannelMessages.messageId = NoticeTags.messageId INNER JOIN TagEntries ON NoticeTags.tagId = TagEntries.tagId WHERE ChannelMessages.channelId = " + channelId + "  AND ChannelMessages.type = ?  " + string + " GROUP BY ChannelMessages.messageId ORDER BY ChannelMessages.updatedOn  DESC LIMIT " + limit
            else
                " SELECT * FROM ChannelMessages INNER JOIN NoticeTags ON ChannelMessages.messageId = NoticeTags.messageId INNER JOIN TagEntries ON NoticeTags.tagId = TagEntries.tagId WHERE ChannelMessages.channelId = " + channelId + " $string GROUP BY ChannelMessages.messageId ORDER BY ChannelMessages.updatedOn  DESC LIMIT " + limit

        val queryArgs = ArrayList<String>()
        if (type != "all") {
            queryArgs.add(type)
        }
        lastUpdatedOn?.let {
            queryArgs.add(it)
        }

        val notice = db.rawQuery(
            query,
            queryArgs.toTypedArray()
        )

        val messageIds = ArrayList<Long>()
        if (notice != null && notice.moveToFirst()) {
            do {
                // Each row becomes a ChannelMessage, and its attachments are loaded with a
                // separate query per message.
                val noticeObj = ChannelMessage().apply {
                    messageId = notice.getLong(notice.getColumnIndex("messageId"))
                    messageIds.add(messageId)
                    createdOn = notice.getString(notice.getColumnIndex("createdOn"))
                    updatedOn = notice.getString(notice.getColumnIndex("updatedOn"))
                    this.channelId = notice.getLong(notice.getColumnIndex("channelId"))
                    sticky = integerToBoolean(notice.getInt(notice.getColumnIndex("sticky")))
                    replyEnabled =
                        integerToBoolean(notice.getInt(notice.getColumnIndex("isReplyEnabled")))
                    threadId = notice.getLong(notice.getColumnIndex("replyThreadId"))
                    text = notice.getString(notice.getColumnIndex("text"))
                    this.type = notice.getString(notice.getColumnIndex("type"))
                    messageReadUsersCount =
                        notice.getLong(notice.getColumnIndex("messageReadUsersCount"))
                    readByMe = notice.getInt(notice.getColumnIndex("readByMe"))

                    val staff = CreatedBy().apply {
                        firstName =
                            notice.getString(notice.getColumnIndex("CreatedByFirstName"))
                        lastName =
                            notice.getString(notice.getColumnIndex("CreatedByLastName"))
                    }

                    val attachments = getChannelAttachments(messageId, forUserId)
                    createdBy = staff
                    this.attachments = attachments
                    channelName = notice.getString(notice.getColumnIndex("channelName"))
                    status = notice.getString(notice.getColumnIndex("status"))
                    subType = notice.getString(notice.getColumnIndex("subType"))
                    academicYearId = notice.getString(notice.getColumnIndex("academicYearId"))
                }
                notices.add(noticeObj)
            } while (notice.moveToNext())
        }

        return notices
    }

    /**
     * Returns every ChannelAttachment row of one message, mapped to Attachment objects, or an
     * empty list when the message has none. The finally block closes the cursor even if reading
     * throws.
     */
    fun getChannelAttachments(
        messageId: Long,
        forUserId: Long
    ): ArrayList<Attachment> {
        val db = getDb(forUserId)

        val query =
            "SELECT  * FROM ChannelAttachment WHERE messageId = $messageId"
        var c: Cursor? = null

        val attachments = arrayListOf<Attachment>()
        try {
            c = db?.rawQuery(query, null)
            if (c != null && c.moveToFirst()) {

                do {
                    val attachment = Attachment().apply {
                        attachmentId = c.getLong(c.getColumnIndex("attachmentId"))
                        fileName = c.getString(c.getColumnIndex("fileName"))
                        mimeType = c.getString(c.getColumnIndex("mimeType"))
                        thumbUrl = c.getString(c.getColumnIndex("thumbUrl"))
                        url = c.getString(c.getColumnIndex("url"))
                    }
                    attachments.add(attachment)
                } while (c.moveToNext())
            }
        } finally {
            c?.close()
        }
        return attachments
    }

    /**
     * Searches messages in all channels by tags and keywords, newest messageId first, with at most
     * limit rows. Tag ids are joined by OR, keywords by AND, and a messageId below olderThan pages
     * backwards. Messages listed in messageIds are dropped after the query, so fewer than limit
     * rows may come back.
     */
    fun getAllTagsUnivarsalFilter(
        tagIds: ArrayList<Long>,
        searchText: String?,
        limit: Int,
        olderThan: Long?,
        messageIds: ArrayList<Long>,
        forUserId: Long
    ): ArrayList<ChannelMessage> {
        var string1 = ""

        // An olderThan of 0 or null means no upper bound on messageId, so no "messageId <"
        // condition is built.
        if (olderThan != null && olderThan != 0L) {
            string1 += "ChannelMessages.messageId < $olderThan"
        }

        val db = getDb(forUserId)
        val notices = ArrayList<ChannelMessage>()
        var string = ""
        for (i in 0 until tagIds.size) {
            if (i == 0) {
                string += " ( "
            }
            string = string + "TagEntries.tagId = " + tagIds[i]
            string += if (i != tagIds.size - 1) {
                " OR "
            } else {
                ")"
            }

        }

        // Search keywords are passed as bound arguments of the LIKE clauses
        val searchArgs = ArrayList<String>()
        searchText?.let {

            // Each ",," pair is removed and the text is split on single spaces, so "math test"
            // binds "%math%" and "%test%" and text must contain both. Two spaces in a row give an
            // empty keyword whose "%%" matches any text.
            val queryKeywords = searchText.replace(",,", "").split(" ", ignoreCase = true)
            val likeClauses = queryKeywords.map { keyword ->
                searchArgs.add("%${keyword.trim()}%")
                " text like ? "
            }
            string += if (string == "") {
                " ( ${TextUtils.join(" AND ", likeClauses)}) "
            } else {
                " AND (${TextUtils.join(" AND ", likeClauses)})"
            }
        }

        // When olderThan is 0 or null the tag and keyword clause is used on its own; otherwise it is
        // wrapped and placed after the messageId bound. With olderThan = 500 and tagIds [3, 7] the
        // clause reads "ChannelMessages.messageId < 500 AND (  ( TagEntries.tagId = 3 OR
        // TagEntries.tagId = 7) )".
        if (string1.isNotEmpty()) {
            string = if (string.isEmpty()) string1 else "$string1 AND ( $string ) "
        }
        // With no tags, no keywords and no bound, "1" makes the WHERE clause always true.
        if (string.isEmpty()) {
            string = "1"
        }

        // Without tags the query reads ChannelMessages alone, so untagged messages are included
        // too. With tags, the joins give one row per matching tag, and GROUP BY messageId folds
        // them into one.
        val query =
            if (tagIds.size != 0) " SELECT * FROM ChannelMessages INNER JOIN NoticeTags ON ChannelMessages.messageId = NoticeTags.messageId INNER JOIN TagEntries ON NoticeTags.tagId = TagEntries.tagId WHERE $string GROUP BY ChannelMessages.messageId ORDER BY MAX(ChannelMessages.messageId) DESC LIMIT $limit" else
                "select * from ChannelMessages where $string GROUP BY messageId ORDER BY MAX(ChannelMessages.messageId) DESC LIMIT $limit"

        val notice = db.rawQuery(
            query,
            searchArgs.toTypedArray()
        )

        val addedMessageIds = ArrayList<Long>()
        if (notice != null && notice.moveToFirst()) {
            do {
                val noticeObj = ChannelMessage()
                noticeObj.apply {
                    messageId = notice.getLong(notice.getColumnIndex("messageId"))
                    // Skip messages passed in by the caller or already collected
                    val isAlreadyListed = messageIds.any { it == messageId } || notices.any { it.messageId == messageId }

                    if (isAlreadyListed) {
                        // Leaving the apply block here skips the add at its end, so the row is not
                        // returned.
                        return@apply
                    }
                    addedMessageIds.add(messageId)
                    createdOn = notice.getString(notice.getColumnIndex("createdOn"))
                    updatedOn = notice.getString(notice.getColumnIndex("updatedOn"))
                    channelId = notice.getLong(notice.getColumnIndex("channelId"))
                    sticky = integerToBoolean(notice.getInt(notice.getColumnIndex("sticky")))

                    text = notice.getString(notice.getColumnIndex("text"))
                    type = notice.getString(notice.getColumnIndex("type"))

                    val staff = CreatedBy().apply {
                        firstName =
                            notice.getString(notice.getColumnIndex("CreatedByFirstName"))
                        lastName =
                            notice.getString(notice.getColumnIndex("CreatedByLastName"))
                    }
                    createdBy = staff
                    channelName = notice.getString(notice.getColumnIndex("channelName"))
                    status = notice.getString(notice.getColumnIndex("status"))
                    subType = notice.getString(notice.getColumnIndex("subType"))
                    academicYearId = notice.getString(notice.getColumnIndex("academicYearId"))

                    attachments = getChannelAttachments(messageId, forUserId)

                    notices.add(noticeObj)
                }
            } while (notice.moveToNext())
        }
        // Logs the whole result as JSON through Gson.
        Logger.logger("Dev getChannelMessages  ${olderThan} =${Gson().toJson(notices)}")


        return notices
    }

    /**
     * Only 1 maps to true; 0, 2 and -1 all give false.
     */
    fun integerToBoolean(i: Int): Boolean {
        return i == 1
    }
}
