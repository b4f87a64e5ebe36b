/*
 * Supplies DCEntryActivity with five meal headers and, for each header key, the field list that
 * mealFields builds from four keys. The headers list and fields() share the same header keys.
 */
package com.rennonor.SchoolDiary.activity.v2

import com.rennonor.SchoolDiary.R

/**
 * Meals: breakfast, morning snack, lunch, afternoon snack and dinner.
 */
class DCFoodActivity : DCEntryActivity() {

    /**
     * Each pair holds a header key and the string resource of its title. fields() switches on the
     * same keys, so a key changed here must be changed there too.
     */
    override val headers = listOf(
        Pair("3g1wg5", R.string.HEADER_BREAKFAST),
        Pair("efh2t5", R.string.HEADER_SNACKSAM),
        Pair("dc22gh", R.string.HEADER_LUNCH),
        Pair("wq3vto", R.string.HEADER_SNACKSPM),
        Pair("ee21ui", R.string.HEADER_DINNER)
    )

    override fun fields(headerKey: String): List<Field> {
        // Any key other than the first four falls to the else branch. That includes the dinner key
        // "ee21ui", which therefore gets the last set of four keys.
        return when (headerKey) {
            "3g1wg5" -> mealFields("6f3sw1", "r1wnns", "jure3k", "q34b7m")
            "efh2t5" -> mealFields("5hfds2", "wwf3r2", "gee23r", "q22rht")
            "dc22gh" -> mealFields("3srw4g", "4gh6ui", "e45tbn", "wss23g")
            "wq3vto" -> mealFields("wdd35n", "qq28nr", "bnd4g2", "d5g2f6")
            else -> mealFields("weg55jn", "vfs32n", "wqnn53h", "ff43jo")
        }
    }
}
