/*
 * Pairs a changeable rating value with a fixed timestamp.
 */
package com.rennonor.SchoolDiary.pojo

import java.util.Date

class DaycareRating(
    var rating: Int,
    val timestamp: Date
)
