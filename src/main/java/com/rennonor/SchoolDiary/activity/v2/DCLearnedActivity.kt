/*
 * Gives DCEntryActivity one header for what was learned, with a single free-text field keyed
 * "note".
 */
package com.rennonor.SchoolDiary.activity.v2

import com.rennonor.SchoolDiary.R

/**
 * What the child learned today.
 */
class DCLearnedActivity : DCEntryActivity() {

    override val headers = listOf(Pair("0fda61", R.string.HEADER_LEARNED))

    /**
     * There is only one header, so the header key is ignored.
     */
    override fun fields(headerKey: String) = listOf(Field("note", R.string.dc_what_learned, Kind.TEXT))
}
