/*
 * Builds one mixed list from the user's database for naming incident participants. Child objects
 * come from the children table, sorted by first then last name ignoring case. MyContact objects
 * follow from contacts, sorted the same way. Callers tell the two apart by their type. Each cursor
 * is closed through use.
 */
package com.rennonor.SchoolDiary.datalayer

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.rennonor.SchoolDiary.pojo.Child
import com.rennonor.SchoolDiary.pojo.MyContact

class IncidentReportQueries : AppRennonorDbContext() {

    /**
     * Everyone an incident can name: the stored children first, then the contacts, each by name.
     */
    fun getAllParticipants(forUserId: Long): ArrayList<Any> {
        val participants = ArrayList<Any>()
        val gson = Gson()
        val db = getDb(forUserId)
        db.rawQuery("SELECT json, fullname FROM children ORDER BY firstname COLLATE NOCASE, lasttname COLLATE NOCASE", null).use { cursor ->
            while (cursor.moveToNext()) {
                val json = JsonParser.parseString(cursor.getString(0)).asJsonObject
                // A child whose stored JSON lacks fullName gets it from the fullname column before
                // Gson builds the object.
                if (!json.has("fullName")) json.addProperty("fullName", cursor.getString(1))
                participants.add(gson.fromJson(json, Child::class.java))
            }
        }
        db.rawQuery("SELECT json FROM contacts ORDER BY firstName COLLATE NOCASE, lastName COLLATE NOCASE", null).use { cursor ->
            while (cursor.moveToNext()) {
                participants.add(gson.fromJson(cursor.getString(0), MyContact::class.java))
            }
        }
        return participants
    }
}
