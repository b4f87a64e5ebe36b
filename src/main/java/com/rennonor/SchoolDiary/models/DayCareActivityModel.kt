/*
 * An activity value with age groups, each a Serializable min and max age pair; the list defaults
 * empty.
 */
package com.rennonor.SchoolDiary.models

import java.io.Serializable
import java.util.ArrayList

class DayCareActivityModel(
        val value: String,
        val ageGroups: ArrayList<DayCareActivityGroup> = ArrayList()
) {

    data class DayCareActivityGroup(val minAge: Int,val maxAge: Int): Serializable
}
