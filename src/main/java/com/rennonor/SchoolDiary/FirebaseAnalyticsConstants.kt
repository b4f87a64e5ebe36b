/*
 * String names for analytics events and their parameters, kept as constants in two nested objects
 * so every caller shares one spelling.
 */
package com.rennonor.SchoolDiary

object FirebaseAnalyticsConstants {

    //EVENTS
    object Events {
        const val RESET_IS_SETUP_COMPLETE = "RESET_IS_SETUP_COMPLETE"
        const val TAG_BUTTON_CLICKED = "TAG_BUTTON_CLICKED"
        const val HOME_ACTIVITY_OPENED = "HOME_ACTIVITY_OPENED"
        const val MIGRATED_API_CALLED = "MIGRATED_API_CALLED"
        const val UNIVERSAL_TAG_FILTER_BUTTON_CLIKED = "UNIVERSAL_TAG_FILTER_BUTTON_CLICKED"
        /**
         * Unlike the other values, this one ends with an underscore.
         */
        const val MODULE_OPENED = "MODULE_OPENED_"
        const val VIRTUAL_CLASSROOM_MODULE_VISITED = "VC_MODULE_VISITED"
        const val VIRTUAL_CLASSROOM_VISITED = "VC_VISITED"
    }

    object Params {
        const val RESPONSE_CODE = "RESPONSE_CODE"
        const val STATUS = "STATUS"
        const val EVENT_TEXT = "EVENT_TEXT"
        const val VIRTUAL_CLASSROOM_VISITED = "VC_ID"
    }


}
