/*
 * Holds either a list of subjects or an error message; both may be null.
 */
package com.rennonor.SchoolDiary.services.models

data class VirtualClassroomSubjectsResponse(
    val subjects: List<VirtualClassroomSubjectResponse>?,
    val error: String?
)
