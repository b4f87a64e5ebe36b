/*
 * One child's row in an attendance list, holding name, ID and roll number.
 */
package com.rennonor.SchoolDiary.pojo

data class ChildrenAttendanceList(var name: String, var childId: Long, var rollNo: Int) : java.io.Serializable
