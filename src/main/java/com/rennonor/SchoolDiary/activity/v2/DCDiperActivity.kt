/*
 * Records diaper changes under a single header: a time, a type chosen from a list, and a note.
 */
package com.rennonor.SchoolDiary.activity.v2

import com.rennonor.SchoolDiary.R

/**
 * Diaper changes: when, and what the diaper was.
 */
class DCDiperActivity : DCEntryActivity() {

    override val headers = listOf(Pair("03e032", R.string.HEADER_DIAPER))

    override fun fields(headerKey: String) = listOf(
        Field("time", R.string.dc_time, Kind.TIME),
        Field("type", R.string.dc_diaper_type, Kind.CHOICE, listOf("wet", "dry", "soiled"), R.array.dc_diaper_types),
        Field("note", R.string.dc_note, Kind.TEXT)
    )
}
