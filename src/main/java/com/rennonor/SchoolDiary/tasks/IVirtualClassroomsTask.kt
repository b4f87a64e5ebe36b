/*
 * Declares the virtual-classroom lookups: available classrooms come back in a NullableResult,
 * subjects in a Result.
 */
package com.rennonor.SchoolDiary.tasks

import com.rennonor.SchoolDiary.services.NullableResult
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.services.models.VirtualClassroomResponse
import com.rennonor.SchoolDiary.services.models.VirtualClassroomSubjectsResponse

import java.util.ArrayList

interface IVirtualClassroomsTask {
    suspend fun getAvailableClassrooms(forUserId: Long): NullableResult<ArrayList<VirtualClassroomResponse>>
    /**
     * subjectId defaults to null, so callers may pass only the user and channel ids.
     */
    suspend fun getSubjects(forUserId: Long, channelId: Long, subjectId: Long? = null): Result<VirtualClassroomSubjectsResponse>
}
