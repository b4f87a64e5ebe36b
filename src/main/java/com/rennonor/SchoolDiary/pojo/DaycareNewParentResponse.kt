/*
 * Bundles parent entries with the dates listed as pending ratings; marked Serializable.
 */
package com.rennonor.SchoolDiary.pojo

import java.io.Serializable
import java.util.ArrayList
import java.util.Date

class DaycareNewParentResponse(
    val entries: ArrayList<DayCareParentResponse>,
    val pendingRating: ArrayList<Date>
) : Serializable
