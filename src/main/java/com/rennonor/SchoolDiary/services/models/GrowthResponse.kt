/*
 * Carries one child's height and weight record, with its date kept as a plain string.
 */
package com.rennonor.SchoolDiary.services.models

data class GrowthResponse(
    val childId: Long,
    val createdById: Long,
    val height: Double,
    val weight: Double,
    val date: String
)
