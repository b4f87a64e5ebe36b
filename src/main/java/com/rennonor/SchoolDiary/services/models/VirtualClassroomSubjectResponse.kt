package com.rennonor.SchoolDiary.services.models

/**
 * A subject of a classroom; an entry may carry only the url of a direct link.
 */
data class VirtualClassroomSubjectResponse(
    val name: String?,
    val id: Long?,
    val url: String?
)
