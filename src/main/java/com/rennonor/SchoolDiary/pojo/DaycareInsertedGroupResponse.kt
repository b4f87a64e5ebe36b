/*
 * Links an inserted group's header key and short reference id to its group id.
 */
package com.rennonor.SchoolDiary.pojo

data class DaycareInsertedGroupResponse(
    val headerKey: String,
    val groupReferenceId: Short,
    val groupId: Long,
)
