/*
 * Records accidents under a single header with a time and two free-text fields.
 */
package com.rennonor.SchoolDiary.activity.v2

import com.rennonor.SchoolDiary.R

/**
 * Accidents: when, what happened and what was done.
 */
class DCAccidentActivity : DCEntryActivity() {

    /**
     * With only one header, the base class hides the header spinner and uses this title for the
     * toolbar.
     */
    override val headers = listOf(Pair("cfe767", R.string.HEADER_ACCIDENT))

    override fun fields(headerKey: String) = listOf(
        Field("time", R.string.dc_time, Kind.TIME),
        Field("description", R.string.dc_what_happened, Kind.TEXT),
        Field("action", R.string.dc_action_taken, Kind.TEXT)
    )
}
