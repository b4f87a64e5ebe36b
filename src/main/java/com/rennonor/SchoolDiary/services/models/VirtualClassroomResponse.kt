/*
 * Pairs a classroom name with its channel id.
 */
package com.rennonor.SchoolDiary.services.models

data class VirtualClassroomResponse(
    val name: String,
    val channelId: Long
)
