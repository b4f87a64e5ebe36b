/*
 * Fetches a user's virtual classrooms and the subjects of a channel, picking one of two endpoint
 * sets by the build flavor in Constants.APP_FLAVOR. The classroom list comes back as a
 * NullableResult, while subjects use the non-nullable Result wrapper.
 */
package com.rennonor.SchoolDiary.tasks

import com.rennonor.SchoolDiary.services.NullableResult
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.services.VirtualClassroomsService
import com.rennonor.SchoolDiary.services.awaitResult
import com.rennonor.SchoolDiary.services.awaitResultNullable
import com.rennonor.SchoolDiary.services.models.VirtualClassroomResponse
import com.rennonor.SchoolDiary.services.models.VirtualClassroomSubjectsResponse
import com.rennonor.SchoolDiary.util.Constants

import java.util.ArrayList

import retrofit2.Retrofit

class VirtualClassroomsTask(val retrofit: Retrofit) : IVirtualClassroomsTask {

    override suspend fun getAvailableClassrooms(forUserId: Long): NullableResult<ArrayList<VirtualClassroomResponse>> {
        // A new service proxy is created on each call.
        val service = retrofit.create(VirtualClassroomsService::class.java)
        // Only the School_Diary flavor uses the School Diary endpoint; every other flavor uses the
        // one for others.
        return if (Constants.APP_FLAVOR == Constants.AppFlavor.School_Diary)
            service.getAllForSchoolDiary(forUserId).awaitResultNullable()
        else
            service.getAllForOthers(forUserId).awaitResultNullable()
    }

    override suspend fun getSubjects(
        forUserId: Long,
        channelId: Long,
        subjectId: Long?
    ): Result<VirtualClassroomSubjectsResponse> {
        // The nullable subjectId is passed unchanged to whichever endpoint the flavor selects.
        val service = retrofit.create(VirtualClassroomsService::class.java)
        return if (Constants.APP_FLAVOR == Constants.AppFlavor.School_Diary)
            service.getSubjectsForSchoolDiary(
                forUserId,
                channelId,
                subjectId
            ).awaitResult()
        else
            service.getSubjectsForOthers(
                forUserId, channelId,
                subjectId
            ).awaitResult()
    }
}
