/*
 * Central date handling. Every incoming text goes through parse, which tries fixed patterns in
 * order and accepts only a full, strict match. Every output goes through format with the English
 * locale and the default zone, or UTC for localToGMT only. Display helpers combine these with the
 * device's 12/24-hour setting, and the two comparators sort by parsed timestamps. A new
 * SimpleDateFormat is created on each call, so no formatter is shared.
 */
package com.rennonor.SchoolDiary.util

import android.content.Context
import android.text.format.DateFormat
import com.rennonor.SchoolDiary.pojo.MediaDetails
import com.rennonor.SchoolDiary.services.models.IncidentReportResponse
import java.text.DateFormatSymbols
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Server dates are ISO texts: with a zone ("Z" or an offset) they are read as that zone, without
 * one as local time. Text that cannot be read becomes the epoch (1 Jan 1970 UTC).
 */
object DateUtils {

    /**
     * Used only after a zone suffix has been rewritten to the +0000 form, with or without
     * milliseconds.
     */
    private val zonedPatterns = arrayOf("yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ")
    /**
     * Tried in order, longest first; the last one reads the text that Date.toString gives.
     */
    private val localPatterns = arrayOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd", "dd-MM-yyyy", "EEE MMM dd HH:mm:ss zzz yyyy"
    )

    /**
     * Seconds since the epoch, which fits an Int until 2038.
     */
    @JvmStatic
    val currentTime: Int
        get() = (System.currentTimeMillis() / 1000).toInt()

    private fun parse(date: String?): Date? {
        // Null or blank gives null, which getDateFromString turns into the epoch.
        if (date.isNullOrBlank()) return null
        // Fractions beyond milliseconds are cut, and "Z" or "+05:30" become "+0000" or "+0530".
        var text = date.trim().replace(Regex("(\\.\\d{3})\\d+"), "$1")
        // The 'T' test stops a day-first date from passing as zoned: "03-05-2021" ends in "-2021",
        // which matches the offset pattern.
        val zoned = Regex("(Z|[+-]\\d\\d:?\\d\\d)$").find(text) != null && text.contains('T')
        if (zoned) {
            // Z in the patterns reads only the +0000 form, so "Z" becomes "+0000" and "+05:30"
            // becomes "+0530".
            text = text.replace(Regex("Z$"), "+0000").replace(Regex("([+-]\\d\\d):(\\d\\d)$"), "$1$2")
        }
        for (pattern in if (zoned) zonedPatterns else localPatterns) {
            val position = ParsePosition(0)
            // Non-lenient parsing rejects values such as month 13 instead of rolling them over,
            // and the index check demands the whole text. "2021-05-03T10:00" stops at the T under
            // "yyyy-MM-dd" and fails every other pattern, so it yields null.
            val parsed = SimpleDateFormat(pattern, Locale.ENGLISH).apply { isLenient = false }.parse(text, position)
            if (parsed != null && position.index == text.length) return parsed
        }
        return null
    }

    private fun format(pattern: String, date: Date, gmt: Boolean = false): String {
        val format = SimpleDateFormat(pattern, Locale.ENGLISH)
        // Without gmt, the default time zone applies.
        if (gmt) format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(date)
    }

    @JvmStatic
    fun getDateFromString(date: String?): Date = parse(date) ?: Date(0)

    /**
     * Brings a time from another source (e.g. "2021-05-03T10:15:30.123456+00:00") into the app's
     * own UTC form, which getDateFromString reads. Unreadable text is returned as it is.
     */
    @JvmStatic
    fun getValidDate(date: String?): String? = parse(date)?.let { localToGMT(it) } ?: date

    @JvmStatic
    fun getDateFromLong(time: Long): Date = Date(time)

    @JvmStatic
    fun getCommentDate(date: String?): String = format("dd MMM yyyy", getDateFromString(date))

    @JvmStatic
    fun getCommentDate(date: Date): String = format("dd MMM yyyy", date)

    /**
     * Local time without a zone, e.g. "2021-05-03T14:30:00".
     */
    @JvmStatic
    fun getDateInServerFormat(date: Date): String = format("yyyy-MM-dd'T'HH:mm:ss", date)

    @JvmStatic
    fun getDateOfBirthFormat(time: Long): String = format("yyyy-MM-dd", Date(time))

    /**
     * The day a daycare entry belongs to, e.g. "2021-05-03"; entries of one day share this text.
     */
    @JvmStatic
    fun getDaycareDate(calendar: Calendar): String = format("yyyy-MM-dd", calendar.time)

    @JvmStatic
    fun getFeesDate(date: String?): String = format("dd-MM-yyyy", getDateFromString(date))

    /**
     * Reads a 24-hour "HH:mm" time and returns the given Calendar field of it, e.g. HOUR_OF_DAY.
     */
    @JvmStatic
    fun getHoursORMinutes(time: String, field: Int): Int {
        val calendar = Calendar.getInstance()
        // The parse and the Calendar both use the default zone, so "14:30" gives 14 for
        // HOUR_OF_DAY and 30 for MINUTE.
        calendar.time = SimpleDateFormat("HH:mm", Locale.ENGLISH).parse(time) ?: Date(0)
        return calendar.get(field)
    }

    /**
     * "02:30 PM" becomes "14:30". A text already in 24-hour form is kept; anything else gives
     * "00:00".
     */
    @JvmStatic
    fun format12TO24(time: String): String {
        // The 12-hour pattern is tried first. A 24-hour text fails it for lack of AM/PM and is
        // then read with "HH:mm". Text after the time is ignored, since the end position is not
        // checked.
        for (pattern in arrayOf("hh:mm a", "HH:mm")) {
            val position = ParsePosition(0)
            val parsed = SimpleDateFormat(pattern, Locale.ENGLISH).parse(time.trim(), position)
            if (parsed != null) return format("HH:mm", parsed)
        }
        return "00:00"
    }

    @JvmStatic
    fun format24TO12(hour: Int, minute: Int): String {
        val calendar = Calendar.getInstance()
        // Today's date is kept, and only hour and minute reach the output: 14 and 5 give "02:05
        // PM".
        calendar.set(Calendar.HOUR_OF_DAY, hour)
        calendar.set(Calendar.MINUTE, minute)
        return format("hh:mm a", calendar.time)
    }

    @JvmStatic
    fun currentSystemTimeForDayCare(context: Context): String = format("hh:mm a", Date())

    @JvmStatic
    fun getMediaDate(date: String?): Date = getDateFromString(date)

    /**
     * "2000-08-02" becomes "02 Aug 2000".
     */
    @JvmStatic
    fun getMediaFormatedDate(date: String): String = format("dd MMM yyyy", getDateFromString(date))

    @JvmStatic
    fun getMonthForInt(month: Int): String {
        val months = DateFormatSymbols().months
        // Zero-based like Calendar.MONTH, so 0 is January; names come from the default locale,
        // unlike the other formats here.
        return if (month in 0..11) months[month] else ""
    }

    @JvmStatic
    fun getOrderDisplayDate(context: Context, date: String?): String {
        // Follows the device's 12/24-hour setting.
        val time = if (DateFormat.is24HourFormat(context)) "HH:mm" else "hh:mm a"
        return format("dd MMM yyyy, $time", getDateFromString(date))
    }

    /**
     * Today's messages show their time, older ones their day (with the year when it differs).
     */
    @JvmStatic
    fun getWallDisplayTime(context: Context, date: String?): String {
        val time = getDateFromString(date)
        val now = Date()
        return when {
            // Compares calendar days in the default zone; the year test compares formatted years.
            isSameDay(time, now, false) -> format(if (DateFormat.is24HourFormat(context)) "HH:mm" else "hh:mm a", time)
            format("yyyy", time) == format("yyyy", now) -> format("dd MMM", time)
            else -> format("dd MMM yyyy", time)
        }
    }

    /**
     * With ignoreYear only day and month are compared, as for birthdays.
     */
    @JvmStatic
    fun isSameDay(first: Date?, second: Date?, ignoreYear: Boolean): Boolean {
        if (first == null || second == null) return false
        val one = Calendar.getInstance().apply { time = first }
        val two = Calendar.getInstance().apply { time = second }
        // Fields are read in the default zone.
        return one.get(Calendar.MONTH) == two.get(Calendar.MONTH) &&
                one.get(Calendar.DAY_OF_MONTH) == two.get(Calendar.DAY_OF_MONTH) &&
                (ignoreYear || one.get(Calendar.YEAR) == two.get(Calendar.YEAR))
    }

    /**
     * The same moment in UTC, e.g. "2021-05-03T09:00:00.000Z" for 14:30 in UTC+5:30.
     */
    @JvmStatic
    fun localToGMT(date: Date): String = format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", date, true)

    @JvmStatic
    fun getDateWith_30Days(calendar: Calendar): Date {
        // The clone leaves the caller's Calendar unchanged; the month rolls over, so 15 January
        // gives 14 February.
        val later = calendar.clone() as Calendar
        later.add(Calendar.DAY_OF_MONTH, 30)
        return later.time
    }

    @JvmStatic
    fun truncateTime(date: Date): Date {
        // Midnight at the start of the day in the default zone.
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.time
    }

    /**
     * Newest media first.
     */
    class DateComparatorForMedia : Comparator<MediaDetails> {
        /**
         * Arguments are swapped against the usual order to sort descending; unreadable timestamps
         * become the epoch and land last.
         */
        override fun compare(first: MediaDetails, second: MediaDetails): Int =
            getDateFromString(second.timestamp).compareTo(getDateFromString(first.timestamp))
    }

    /**
     * Latest incident first.
     */
    class DateComparatorForIncident : Comparator<IncidentReportResponse> {
        /**
         * Same descending rule, applied to dateOfIncident.
         */
        override fun compare(first: IncidentReportResponse, second: IncidentReportResponse): Int =
            getDateFromString(second.dateOfIncident).compareTo(getDateFromString(first.dateOfIncident))
    }
}
