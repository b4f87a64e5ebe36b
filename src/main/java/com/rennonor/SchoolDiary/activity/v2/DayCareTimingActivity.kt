/*
 * One screen serves check-in and check-out. A "WhichScreen" value of "check_out" picks the
 * check-out header and anything else picks check-in, and both get the same time and note fields.
 */
package com.rennonor.SchoolDiary.activity.v2

import com.rennonor.SchoolDiary.R

/**
 * Check-in ("WhichScreen" "check_in") or check-out ("check_out") time of the day.
 */
class DayCareTimingActivity : DCEntryActivity() {

    /**
     * This is a getter, so the intent is read when headers is used rather than when the object is
     * built.
     */
    override val headers: List<Pair<String, Int>>
        get() = if (intent.getStringExtra("WhichScreen") == "check_out") listOf(Pair("a38jdg", R.string.dc_check_out))
        else listOf(Pair("a39vrr", R.string.dc_check_in))

    /**
     * Both headers share these fields, so the header key is ignored.
     */
    override fun fields(headerKey: String) = listOf(
        Field("time", R.string.dc_time, Kind.TIME),
        Field("note", R.string.dc_note, Kind.TEXT)
    )
}
