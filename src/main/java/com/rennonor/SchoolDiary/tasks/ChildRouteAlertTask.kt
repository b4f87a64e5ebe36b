/*
 * Sends a child's route details through a ChildRouteAlertService that Retrofit builds, and reduces
 * the response to a success flag.
 */
package com.rennonor.SchoolDiary.tasks

import com.rennonor.SchoolDiary.models.ChildRouteDetails
import com.rennonor.SchoolDiary.services.ChildRouteAlertService
import com.rennonor.SchoolDiary.services.NullableResult
import com.rennonor.SchoolDiary.services.awaitResultNullable
import retrofit2.Retrofit

class ChildRouteAlertTask(val retrofit: Retrofit) :
    ChildRouteAlert {
    val alertService = retrofit.create(ChildRouteAlertService::class.java)

    override suspend fun postAlertRequest(childRouteDetails: ChildRouteDetails): Boolean {
        val data = alertService.postAlertRequest(childRouteDetails)
            .awaitResultNullable()

        // Any NullableResult.Ok counts as success whatever its payload; every other result gives
        // false.
        return (data is NullableResult.Ok)
    }
}
