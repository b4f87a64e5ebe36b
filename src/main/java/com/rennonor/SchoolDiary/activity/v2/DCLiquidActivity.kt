/*
 * Supplies DCEntryActivity with four drink headers, each mapped to the keys that mealFields builds
 * its fields from.
 */
package com.rennonor.SchoolDiary.activity.v2

import com.rennonor.SchoolDiary.R

/**
 * Drinks: water, juice, milk and soup.
 */
class DCLiquidActivity : DCEntryActivity() {

    override val headers = listOf(
        Pair("bgd33q", R.string.HEADER_WATER),
        Pair("cb26j9", R.string.HEADER_JUICE),
        Pair("swk1l3", R.string.HEADER_MILK),
        Pair("vf3h9q", R.string.HEADER_SOUP)
    )

    override fun fields(headerKey: String): List<Field> {
        // Water and milk pass only the first and last keys, and juice and soup also pass the
        // second. Soup is reached through else, so any unknown key gets the soup fields.
        return when (headerKey) {
            "bgd33q" -> mealFields("fbwj5p", null, null, "4gbc58")
            "cb26j9" -> mealFields("dw33fb", "yfa3z1", null, "dbhw43")
            "swk1l3" -> mealFields("sbcx2a", null, null, "gr4j3u")
            else -> mealFields("gjy6kd", "rbs68m", null, "tsq30k")
        }
    }
}
