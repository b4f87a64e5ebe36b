/*
 * Builds an ImmunizationService from the given Retrofit and exposes one suspending fetch of a
 * child's immunization records. The fetch awaits the call, logs the Result and returns it
 * unchanged.
 */
package com.rennonor.SchoolDiary.tasks

import com.rennonor.SchoolDiary.services.ImmunizationService
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.services.awaitResult
import com.rennonor.SchoolDiary.services.models.ImmunizationResponse
import com.rennonor.SchoolDiary.util.Logger

import java.util.ArrayList

import retrofit2.Retrofit

class ImmunizationTask(val retrofit: Retrofit) : IImmunizationTask {
    /**
     * Unlike GrowthTask, this applies no !! to what Retrofit returns.
     */
    val immunizationService = retrofit.create(ImmunizationService::class.java)

    override suspend fun getImmunizationResponse(forUserId: Long, childId: Long): Result<ArrayList<ImmunizationResponse>> =
            immunizationService.getImmunizationResponse(forUserId, childId)
                    .awaitResult()
                    .also { Logger.logger("Data received +++++ $it") }
}
