package com.rennonor.SchoolDiary.services.models

/**
 * One account of the logged-in person; id -1 marks a placeholder row.
 */
data class UserVariantBasicResponse(
    val id: Long,
    val fullName: String,
    val role: String,
    val instituteName: String,
    val imageUrl: String?,
    val instituteLogo: String
)
