/*
 * Holds cache timing, Remote Config key names and user property names as constants. The
 * version-related keys are built once, when the nested object is first used, by adding the package
 * name with its dots replaced to a fixed prefix. The public getters return those stored strings.
 */
package com.rennonor.SchoolDiary

import java.util.concurrent.TimeUnit

object FirebaseConfigs {

    /**
     * Recomputed on each read and always 3600 seconds.
     */
    val cacheExpiration: Long
        get() = TimeUnit.HOURS.toSeconds(1)

    object FirebaseRemoteConfig {
        // Remote Config keys allow only letters, digits and underscores, so dots become
        // underscores. This gives "android_update_mandatory_version_com_rennonor_npsdiary".
        private val UpdateMandatoryVersion: String = "android_update_mandatory_version_" + "com.rennonor.npsdiary".replace(".", "_")
        private val UpdateOptionalVersion: String = "android_update_optional_version_" + "com.rennonor.npsdiary".replace(".", "_")
        private val UpdateOptionalVersionPopupDelay: String = "android_update_optional_version_popup_delay_" + "com.rennonor.npsdiary".replace(".", "_")
        val updateMandatoryVersion: String get() = UpdateMandatoryVersion
        val updateOptionalVersion: String get() = UpdateOptionalVersion
        val updateOptionalVersionPopupDelay: String get() = UpdateOptionalVersionPopupDelay
        const val TrackerMapMarkerMoveAnimationSpeed: String = "tracker_map_marker_move_animation_speed"
        const val TrackerMapMaxZoomLevel: String = "tracker_map_max_zoom_level"

    }

    /**
     * User property names; the value of UserId uses a different letter case from the other two.
     */
    object FirebaseUserProperties {
        const val SchoolBranchId: String = "school_branch_id"
        const val UserRole: String = "user_role"
        const val UserId: String = "UserId"
    }
}
