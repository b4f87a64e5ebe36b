/*
 * Stores and reads a per-user daycare database: which children belong to each daycare group
 * (DaycareGroups), the field entries recorded for a group under a header key and timestamp
 * (FieldEntries), and age-based child lists. Group membership is the link between the two tables,
 * so entries are always read through a join of a child's groups. Membership has to be written with
 * addGroups or addInsertedGroups before a child's entries can be found. Changing or removing
 * membership can also delete entries that no longer belong to any child.
 */
package com.rennonor.SchoolDiary.datalayer

import android.content.ContentValues
import android.database.Cursor
import android.text.TextUtils
import android.util.Log
import com.rennonor.SchoolDiary.models.DayCareActivityModel
import com.rennonor.SchoolDiary.pojo.Child
import com.rennonor.SchoolDiary.pojo.DaycareChildrenGroupResponse
import com.rennonor.SchoolDiary.pojo.DaycareMediaRequest
import com.rennonor.SchoolDiary.pojo.FieldEntry
import com.rennonor.SchoolDiary.toJson
import com.rennonor.SchoolDiary.util.Logger
import java.util.ArrayList
import java.util.Collections

class DaycareQueries : AppRennonorDbContext() {

    /**
     * Writes one DaycareGroups row for each (group id, child id) pair. A group whose childIds is
     * null throws a NullPointerException at the `!!`.
     */
    fun addGroups(forUserId: Long, groupsArrayList: ArrayList<DaycareChildrenGroupResponse>) {
        Logger.logger("DaycareGroupsSize =" + groupsArrayList.size)
        for (i in groupsArrayList.indices) {
            val childIds = groupsArrayList[i].childIds!!
            for (j in childIds.indices) {
                val values = ContentValues()
                values.put("daycaregroupid", groupsArrayList[i].id)
                values.put("childId", childIds[j])
                getDb(forUserId).insert("DaycareGroups", null, values)

                Logger.logger("GroupsInsertedaddGroups = $values")
            }
        }
    }

    /**
     * Same row layout as addGroups, but for a single group. It reuses one database handle for
     * every insert.
     */
    fun addInsertedGroups(forUserId: Long, groupId: Long, childIds: ArrayList<Long>) {
        val db = getDb(forUserId)
        for (childId in childIds) {
            val values = ContentValues()
            values.put("daycaregroupid", groupId)
            values.put("childId", childId)
            db.insert("DaycareGroups", null, values)

            Logger.logger("GroupsInsertedPost = $values")
        }
    }

    /**
     * Replaces a group's members by deleting every row for the group and inserting the new list.
     * Field entries for the group are deleted instead when nothing was deleted or the new list is
     * null or empty. So a group that had no rows loses its entries even when childIds are passed.
     */
    fun updateGroupChildren(forUserId: Long, groupId: Long, childIds: ArrayList<Long>? = null) {
        val whereClause = "daycaregroupid = $groupId"
        val db = getDb(forUserId)
        val rowsDeleted = db.delete("DaycareGroups", whereClause, null)
        if(rowsDeleted > 0 &&
            childIds != null &&
            childIds.isNotEmpty()){
            addInsertedGroups(forUserId,groupId,childIds)
        }
        else{
            db.delete("FieldEntries", "daycaregroupid = $groupId", null)
        }

    }

    /**
     * Stores each field under the given group, header key and timestamp. Any exception is printed
     * and not rethrown, so the caller gets no sign of a failed insert.
     */
    fun addGroupFieldEntries(forUserId: Long, groupId: Long, headerKey: String, fields: ArrayList<FieldEntry>, timestamp: String) {
        Logger.logger("groupId_FE =$groupId")
        try {
            val db = getDb(forUserId)
            // Image entries without a media url are skipped
            for (field in fields.filter{!(it.key.equals("a5ghe8") && (it.media == null || it.media.url == null))}) {
                val values = ContentValues()
                values.put("correlationid", field.correlationId)
                values.put("key", field.key)
                values.put("value", field.value)
                values.put("timestamp", timestamp)
                values.put("headerkey", headerKey)
                values.put("daycaregroupid", groupId)
                // Only entries with this key carry media columns. The filter above ensures media
                // and url are present here.
                if (field.key == "a5ghe8") {
                    values.put("url", field.media.url)
                    values.put("fileName", field.media.fileName)
                    values.put("mimeType", field.media.mimeType)
                    values.put("thumbUrl", field.media.thumbUrl)
                }
                db.insert("FieldEntries", null, values)

                Logger.logger("Field Added ${field.correlationId}$values")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns the child ids of a group in cursor order, or an empty list when the group has no
     * rows. The cursor is closed even if reading fails.
     */
    fun getChildIdsFromGroup(forUserId: Long, groupId: Long): ArrayList<Long> {
        val query = "SELECT childId FROM DaycareGroups WHERE daycaregroupid = $groupId"
        Logger.logger("DBQuery =$query")
        val childIds = ArrayList<Long>()
        var cursor: Cursor? = null
        try {
            cursor = getDb(forUserId).rawQuery(query, null)

            // Move cursor to the first row
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Read the child id from the current row and add it to the list
                    val columnIndex = cursor.getColumnIndex("childId")
                    Logger.logger("index: $columnIndex")
                    val childId = cursor.getLong(columnIndex)
                    Logger.logger("index childId: $childId")
                    childIds.add(childId)

                } while (cursor.moveToNext())
            }
        } finally {
            cursor?.close()
        }

        return childIds
    }

    /**
     * Counts entries at `time` under any of the given header keys, in groups that contain the
     * child. Builds one placeholder per key, so two keys give "in (?, ?)" bound to [time, key1,
     * key2].
     */
    fun hasFilledHeader(forUserId: Long, childId: Long, time: String, vararg headerKeys: String): Boolean {
        val query = StringBuilder()
            .append("select count(*) from FieldEntries fe, DaycareGroups g where g.daycaregroupid = fe.daycaregroupid ")
            .append("and g.childId = ").append(childId).append(" and fe.timestamp = ?")
            .append(" and fe.headerkey in (")

        query.append(headerKeys.map { "?" }.joinToString(", "))
        query.append(')')

        // `use` closes the cursor after the count is read. A count query always returns one row,
        // so moveToFirst is not checked.
        with(getDb(forUserId).rawQuery(query.toString(), arrayOf(time, *headerKeys))) { use {
            moveToFirst()
            return getInt(0) > 0
        } }
    }

    fun getAllFieldEntries(forUserId: Long, headerKey: String, timestamp: String, childId: Long, forPhotoModule: Boolean): ArrayList<FieldEntry> {
        return getFieldEntries(forUserId, headerKey, timestamp, childId, false , forPhotoModule)
    }

    fun getPreFilledItems(forUserId: Long, headerKey: String, timestamp: String, childId: Long): ArrayList<FieldEntry> {
        return getFieldEntries(forUserId, headerKey, timestamp, childId, true , false)
    }

    /**
     * Reads entries through the child's group membership in one of three modes.
     * forPrefilledEntries takes precedence over forPhotoModule.
     */
    private fun getFieldEntries(forUserId: Long, headerKey: String, timestamp: String, childId: Long, forPrefilledEntries: Boolean, forPhotoModule: Boolean): ArrayList<FieldEntry> {
        val entries = ArrayList<FieldEntry>()
        val query : String

        // Prefilled mode does not filter by child. It returns matching entries from every group
        // and puts rows from groups containing this child first.
        if(forPrefilledEntries) {
            query = "select distinct f.* from FieldEntries f, DaycareGroups g where g.daycaregroupid = f.daycaregroupid and f.headerkey = ? and f.timestamp = ? order by case when g.childId = $childId then 0 else 1 end"
        }
        else if(forPhotoModule){
            // Photo mode limits rows to the child's groups, with the highest group id first.
            query = "select distinct f.* from FieldEntries f, DaycareGroups g where g.daycaregroupid = f.daycaregroupid and f.headerkey = ? and f.timestamp = ? and g.childId = $childId ORDER BY g.daycaregroupid desc"
        }
        else {
            query = "select distinct f.* from FieldEntries f, DaycareGroups g where g.daycaregroupid = f.daycaregroupid and f.headerkey = ? and f.timestamp = ? and g.childId = $childId"
        }
        Log.e("DBBB"," : "+query)
        Logger.logger("query = $query")

        with(getDb(forUserId).rawQuery(query, arrayOf(headerKey, timestamp))) { use {
            if (this != null && moveToFirst()) {
                do {
                    val entry = FieldEntry()
                    entry.correlationId = getInt(getColumnIndex("correlationid"))
                    entry.key = getString(getColumnIndex("key"))
                    entry.value = getString(getColumnIndex("value"))
                    entry.timestamp = getString(getColumnIndex("timestamp"))
                    entry.headerKey = getString(getColumnIndex("headerkey"))
                    entry.groupId = getLong(getColumnIndex("daycaregroupid"))

                    // Media columns are read back only for the key that addGroupFieldEntries
                    // stores them for.
                    if(entry.key.equals("a5ghe8")){
                        val media = DaycareMediaRequest()
                        media.url = getString(getColumnIndex("url"))
                        media.fileName = getString(getColumnIndex("fileName"))
                        media.mimeType = getString(getColumnIndex("mimeType"))
                        media.thumbUrl = getString(getColumnIndex("thumbUrl"))
                        entry.media = media
                    }
                    entries.add(entry)
                } while (moveToNext())
            }
        } }
        return entries
    }

    /**
     * Removes the child from every group that has entries at this timestamp. It then deletes the
     * entries of those groups only if the group has no members left. Example: group 7 holds
     * children 3 and 4 and group 8 holds only child 3. For child 3 both memberships go, group 8
     * becomes empty and its entries are deleted, and group 7 keeps its entries.
     */
    fun deleteAllFieldEntriesForChild(forUserId: Long, childId: Long, timestamp: String) {
        val query = "insert into groups_temp " +
            "select distinct g.daycaregroupid from FieldEntries f, DaycareGroups g " +
            "where g.daycaregroupid = f.daycaregroupid and g.childId = '$childId' and f.timestamp = ?;"

        val query1 = "delete from DaycareGroups where childId = '$childId' and daycaregroupid in (select id from groups_temp);"

        val query2 =    "delete from FieldEntries " +
                        "where FieldEntries.daycaregroupid in " +
                        "(SELECT groups_temp.id " +
                        " FROM groups_temp " +
                        "LEFT OUTER JOIN DaycareGroups " +
                        " ON DaycareGroups.daycaregroupid = groups_temp.id " +
                        "where DaycareGroups.childId is null);"
        with(getDb(forUserId)){
            // The temp table is dropped and recreated so ids from an earlier call cannot leak into
            // this one.
            execSQL("drop table if exists groups_temp;")
            execSQL("CREATE TEMPORARY TABLE groups_temp (id integer);")
            // The order is required: the group ids must be captured before memberships are
            // deleted, and entries can only be judged orphaned after that delete.
            execSQL(query, arrayOf<Any>(timestamp))
            execSQL(query1)
            execSQL(query2)
        }
        Logger.logger("query = drop table if exists groups_temp;")
        Logger.logger("query1 = CREATE TEMPORARY TABLE groups_temp (id integer);")
        Logger.logger("query2 = $query")
        Logger.logger("query3 = $query1")
        Logger.logger("query4 = $query2")
    }

    /**
     * Maps each group id to the "firstname lasttname" strings of its children, with one bound
     * placeholder per id. Groups with no children are absent from the map.
     */
    fun getGroupChildren(forUserId: Long, groupIds: Array<Long>): Map<Long, List<String>> {
        val query = "select dg.daycaregroupid, c.firstname || ' ' || c.lasttname from daycaregroups dg, children c " +
                "where c.id = dg.childid and dg.daycaregroupid in " +
                "(${TextUtils.join(", ", Collections.nCopies(groupIds.size, "?"))})"

        with(getDb(forUserId).rawQuery(query, groupIds.map { it.toString() }.toTypedArray())) { use {
            moveToFirst()
            val entry: MutableList<kotlin.Pair<Long, String>> = ArrayList()
            if (this != null && moveToFirst()) {
                do {
                    entry.add(Pair(getLong(0), getString(1)))
                } while (moveToNext())
            }
            // groupBy keeps cursor order within each group's list.
            return entry.groupBy({ it.first }, {
                    it.second
            })
        } }

    }

    /**
     * Computes age from the year and month differences only, ignoring the day. Example: a year
     * difference of 2 and a month difference of -3 give 2 * 12 - 3 = 21. dob is stored in
     * milliseconds, hence /1000 for 'unixepoch'. Returns 0 when no child row matches.
     */
    fun getChildAgeInMonths(forUserId: Long, childId: Long): Int {
        val query = "select (y * 12 + m) " +
                "from (select strftime('%Y', 'now') - strftime('%Y', dob/1000, 'unixepoch') y, " +
                "strftime('%m', 'now') - strftime('%m', dob/1000, 'unixepoch') m " +
                "from children where id = $childId) "

        with(getDb(forUserId).rawQuery(query, null)) { use {
            moveToFirst()
            var ageInMonths = 0
            if (this != null && moveToFirst()) {
                do {
                    ageInMonths = getInt(0)
                } while (moveToNext())
            }
            return ageInMonths
        } }
    }

    /**
     * Returns daycare children whose age in months falls within any of the given groups' ranges.
     * They are split into "Same Age" (within the first group's range) and "Different Age".
     * Example: with ranges 12–24 and 25–36, a child of 18 months is "Same Age", 30 is "Different
     * Age", and 40 is left out. A key is present only if at least one child falls under it.
     */
    @Throws(Throwable::class)
    fun getChildrenList(forUserId: Long, ageGroups: Array<DayCareActivityModel.DayCareActivityGroup>): Map<String, List<Child>> {
        // The first group is needed to define "same age", so an empty array is rejected.
        if (ageGroups.isEmpty()) throw Throwable("Age groups count should have at least one age group")

        val query = "select * from " +
                "(select case when months >= ${ageGroups[0].minAge} and months <= ${ageGroups[0].maxAge} then 1" +
                " else 0 end sameagegroup, " +
                "* from (select *, (y * 12 + m) as months from " +
                "(select c.*, strftime('%Y', 'now') - strftime('%Y', c.dob/1000, 'unixepoch') y, " +
                "strftime('%m', 'now') - strftime('%m', c.dob/1000, 'unixepoch') m " +
                "from DaycareChildren dc, Children c where c.id = dc.id))\n" +
                "where ${TextUtils.join(" or ", ageGroups.map {
                    "(months >= ${it.minAge} and months <= ${it.maxAge})"
                })}) order by sameagegroup desc"

        with(getDb(forUserId).rawQuery(query, null)) { use {
            val dataFetch = ArrayList<Pair<String, Child>>()
            if (this != null && moveToFirst()) {
                do {
                    val child = Child()
                    child.id = getLong(getColumnIndex("id"))
                    child.firstName = getString(getColumnIndex("firstname"))
                    child.lastName = getString(getColumnIndex("lasttname"))
                    child.fullName = getString(getColumnIndex("fullname"))
                    child.dateOfBirth = getString(getColumnIndex("dob"))
                    // Column 0 is the sameagegroup flag, because it is the first column selected.
                    if (getInt(0) == 1) {
                        dataFetch.add(Pair("Same Age", child))
                    } else {
                        dataFetch.add(Pair("Different Age", child))
                    }
                } while (moveToNext())
            }
            Log.e("DBBB"," : "+ dataFetch.toJson())
            return dataFetch.groupBy({ it.first }, { it.second })
        } }
    }

}
