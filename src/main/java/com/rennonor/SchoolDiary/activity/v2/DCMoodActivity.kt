/*
 * Offers one choice field under the mood header, passing five emoji codes and the R.array.dc_moods
 * resource to Field.
 */
package com.rennonor.SchoolDiary.activity.v2

import com.rennonor.SchoolDiary.R

/**
 * The child's mood, sent as the emoji code the parent report draws.
 */
class DCMoodActivity : DCEntryActivity() {

    override val headers = listOf(Pair("b8ed7f", R.string.HEADER_MOODS))

    /**
     * The header key is ignored because there is a single header.
     */
    override fun fields(headerKey: String) = listOf(
        Field("f94c74", R.string.dc_mood, Kind.CHOICE, listOf(":blush:", ":smile:", ":neutral_face:", ":cry:", ":horrible:"), R.array.dc_moods)
    )
}
