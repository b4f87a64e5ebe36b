/*
 * Holds one daycare activity entry and lazily turns its time text, parsed with the hh:mm a
 * pattern, into the millisecond value that Date.time returns, caching the result after the first
 * read.
 */
package com.rennonor.SchoolDiary.pojo

import com.rennonor.SchoolDiary.util.Logger
import java.text.SimpleDateFormat
import java.util.Date

class DayCareActivities(
    var time: String?,
    var activities: List<String>?,
    var children: String?,
    var groupId: Long
) {
    val timeInSeconds: Long
        get() {
            if (_timeInSeconds == null) {
                val dateFormatter = SimpleDateFormat("hh:mm a")
                _timeInSeconds = try {
                    val date: Date = dateFormatter.parse(time)
                    date.time
                } catch (e: Exception) {
                    e.printStackTrace()
                    // The result is cached once, so after a parse failure every later read returns
                    // Long.MIN_VALUE.
                    Long.MIN_VALUE // return error value
                }
            }
            Logger.logger("Time in seconds $_timeInSeconds")
            return _timeInSeconds!!
        }

    private var _timeInSeconds: Long? = null

}
