/*
 * Reads and stores daycare photo paths through its own MediaQueries instance, and stamps newly
 * added entries with the current time.
 */
package com.rennonor.SchoolDiary.tasks

import com.rennonor.SchoolDiary.datalayer.MediaQueries
import com.rennonor.SchoolDiary.pojo.DaycareMediaRequest
import com.rennonor.SchoolDiary.util.DateUtils
import com.rennonor.SchoolDiary.util.Logger
import java.util.Calendar
import java.util.TimeZone

class MediaTask {
    private val mediaQueries = MediaQueries()

    fun getDaycarePhotosMediaPaths(forUserId:Long)
            = mediaQueries.getDaycarePhotosMediaPaths(forUserId)

    fun addDaycarePhotosInStaticMedia(forUserId:Long,referenceType: String, vararg mediaList: DaycareMediaRequest) {

        // A single calendar is taken at the moment of the call, so every item in mediaList gets
        // the same timestamp.
        val cal = Calendar.getInstance()
        cal.timeZone = TimeZone.getDefault()
        Logger.logger("dateTime = " + DateUtils.getDaycareDate(cal))
        // The spread passes the vararg array on unchanged; an empty mediaList still reaches the
        // query.
        mediaQueries.addDaycarePhotosInStaticMedia(forUserId,referenceType, cal, *mediaList)
    }
}
