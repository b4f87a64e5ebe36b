package com.rennonor.SchoolDiary.pojo

/**
 * A child's day in the daycare grade list: its rating and the header keys filled in so far.
 */
data class DayCareHeader(
    val childId: Long,
    val rating: Float,
    val headers: ArrayList<String>
)
