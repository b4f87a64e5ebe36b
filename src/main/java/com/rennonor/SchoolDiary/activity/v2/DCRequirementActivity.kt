/*
 * Gives DCEntryActivity one request header with a single free-text field keyed "note", whatever
 * header key is asked for.
 */
package com.rennonor.SchoolDiary.activity.v2

import com.rennonor.SchoolDiary.R

/**
 * Things the child needs from home.
 */
class DCRequirementActivity : DCEntryActivity() {

    override val headers = listOf(Pair("f3b605", R.string.HEADER_REQUEST))

    override fun fields(headerKey: String) = listOf(Field("note", R.string.dc_requirement, Kind.TEXT))
}
