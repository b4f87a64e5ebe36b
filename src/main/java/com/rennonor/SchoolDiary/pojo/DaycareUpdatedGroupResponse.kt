/*
 * Reports a group update; the child id list may be null.
 */
package com.rennonor.SchoolDiary.pojo

import java.util.ArrayList

data class DaycareUpdatedGroupResponse (
  val groupId: Long,
  val updateType: String,
  val childIds: ArrayList<Long>? = null
)
