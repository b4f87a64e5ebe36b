/*
 * Wraps the attendance calls: the types arrive through an optional callback, while the period and
 * child calls suspend and give a Result. The out projection accepts a Result of any subtype of the
 * list or response.
 */
package com.rennonor.SchoolDiary.tasks

import com.rennonor.SchoolDiary.pojo.AttendanceChildResponse
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.services.models.AttendanceTypesResponse
import com.rennonor.SchoolDiary.services.models.PeriodResponse

interface IAttendanceServiceTask {
    fun getAttendanceTypes(forUserId: Long, onComplete: ((ArrayList<AttendanceTypesResponse>) -> Unit)?)
    suspend fun getPeriodList(forUserId: Long, gradeId: Long, date: String): Result<out ArrayList<PeriodResponse>>
    suspend fun getPeriodSummary(forUserId: Long, gradeId: Long, date: String): Result<out AttendanceChildResponse>
    suspend fun getChildAttendance(forUserId: Long, childId: Long, date: String): Result<out AttendanceChildResponse>
}
