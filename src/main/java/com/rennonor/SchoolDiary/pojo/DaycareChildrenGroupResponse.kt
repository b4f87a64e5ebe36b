/*
 * Serializable group id with an optional list of child ids, both defaulting when omitted.
 */
package com.rennonor.SchoolDiary.pojo

import java.io.Serializable

data class DaycareChildrenGroupResponse(
    val id: Long = 0L,
    val childIds: ArrayList<Long>? = null
) : Serializable
