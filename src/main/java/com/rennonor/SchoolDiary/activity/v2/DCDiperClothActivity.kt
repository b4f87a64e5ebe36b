/*
 * Records changes of clothes under a single header with a time and a free-text reason.
 */
package com.rennonor.SchoolDiary.activity.v2

import com.rennonor.SchoolDiary.R

/**
 * Changes of clothes: when, and why.
 */
class DCDiperClothActivity : DCEntryActivity() {

    override val headers = listOf(Pair("2a4486", R.string.HEADER_CLOTH))

    override fun fields(headerKey: String) = listOf(
        Field("time", R.string.dc_time, Kind.TIME),
        Field("note", R.string.dc_reason, Kind.TEXT)
    )
}
