/*
 * Serves fixed virtual-classroom and subject lists instead of real lookups, but still sends one
 * DummyService request per call so that each result carries that request's raw HTTP response. The
 * user and channel arguments never change the output. Only the subject id chooses between the two
 * subject listings.
 */
package com.rennonor.SchoolDiary.tasks

import com.rennonor.SchoolDiary.services.DummyService
import com.rennonor.SchoolDiary.services.NullableResult
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.services.awaitResponse
import com.rennonor.SchoolDiary.services.models.VirtualClassroomResponse
import com.rennonor.SchoolDiary.services.models.VirtualClassroomSubjectResponse
import com.rennonor.SchoolDiary.services.models.VirtualClassroomSubjectsResponse
import retrofit2.Retrofit

class DummyVirtualClassroomsTask(val retrofit: Retrofit) : IVirtualClassroomsTask {
    override suspend fun getAvailableClassrooms(forUserId: Long): NullableResult<ArrayList<VirtualClassroomResponse>> {
        val call = retrofit.create(DummyService::class.java).get()
        // Only the raw response of this request is used. Its body is never read.
        val response = call.awaitResponse()

        val list = arrayListOf<VirtualClassroomResponse>(
            VirtualClassroomResponse("All Teachers", 1134414142),
            VirtualClassroomResponse("Grade 1", 23112),
            VirtualClassroomResponse("Grade 2 (A)", 33231),
            VirtualClassroomResponse("Grade 2 (B)", 44312)
        )

        // Returned as Ok with the raw response whatever the HTTP status, since no status check is
        // made.
        return NullableResult.Ok(list, response.raw())
    }

    override suspend fun getSubjects(
        forUserId: Long,
        channelId: Long,
        subjectId: Long?
    ): Result<VirtualClassroomSubjectsResponse> {
        // Selecting the "Physics" subject yields a single direct classroom link
        if (subjectId != null && subjectId == 113441411242L) {
            val call = retrofit.create(DummyService::class.java).get()
            val response = call.awaitResponse()

            val list = arrayListOf<VirtualClassroomSubjectResponse>(
                VirtualClassroomSubjectResponse(
                    null,
                    null,
                    "https://vc.classroom-host.example/bjasdbjb?jwt=jasdahsdhasdhhadsh.sdhjasd.asdkdjas"
                )
            )
            // The entry's name and id are null and only its link is set. The wrapper's second
            // field is null as well.
            return Result.Ok(
                VirtualClassroomSubjectsResponse(list, null),
                response.raw()
            )
        }

        val call = retrofit.create(DummyService::class.java).get()
        val response = call.awaitResponse()

        // The Physics id here equals the one tested above, so calling getSubjects again with that
        // id takes the single-link branch. Maths carries no link.
        val list = arrayListOf<VirtualClassroomSubjectResponse>(
            VirtualClassroomSubjectResponse("Maths", 1134414142L, null),
            VirtualClassroomSubjectResponse(
                "Physics",
                113441411242L,
                "https://vc.classroom-host.example/ads"
            )
        )
        return Result.Ok(
            VirtualClassroomSubjectsResponse(list, null),
            response.raw()
        )
    }
}
