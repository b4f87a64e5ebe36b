/*
 * Declares one suspend call that loads immunization records, taking the requesting user's id and a
 * child's id and returning a Result around an ArrayList.
 */
package com.rennonor.SchoolDiary.tasks

import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.services.models.ImmunizationResponse

import java.util.ArrayList

interface IImmunizationTask {
    suspend fun getImmunizationResponse(forUserId: Long, childId: Long): Result<ArrayList<ImmunizationResponse>>
}
