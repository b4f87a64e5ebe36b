/*
 * Bundles inserted groups, updated groups and media lists, each null when not supplied.
 */
package com.rennonor.SchoolDiary.pojo

data class DaycareFieldsGroupResponse(
    val insertedGroups: ArrayList<DaycareInsertedGroupResponse>? = null,
    val updatedGroups: ArrayList<DaycareUpdatedGroupResponse>? = null,
    val media: ArrayList<DaycareMediaRequest>? = null
)
