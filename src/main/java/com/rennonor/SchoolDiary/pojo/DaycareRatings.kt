/*
 * Wraps a list of rating entries in a single object.
 */
package com.rennonor.SchoolDiary.pojo

import java.util.ArrayList

class DaycareRatings(
    val ratings: ArrayList<DaycareRating>
)
