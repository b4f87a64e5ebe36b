/*
 * Names a group of daycare activities, gives its month bounds, and holds the activity array.
 */
package com.rennonor.SchoolDiary.services.models

class DaycareActivitiesGroupResponse(
        val groupName: String,
        val minMonth: Int,
        val maxMonth: Int,
        val activities: Array<DaycareActivityResponse>
)
