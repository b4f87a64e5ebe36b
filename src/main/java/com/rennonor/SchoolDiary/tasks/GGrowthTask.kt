/*
 * Wraps the growth calls: the read gives a Result holding the records, and the post reports only
 * success as a Boolean.
 */
package com.rennonor.SchoolDiary.tasks

import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.services.models.GrowthResponse

import java.util.ArrayList

interface GGrowthTask {
    suspend fun getGrowthResponse(forUserId: Long, childId: Long): Result<ArrayList<GrowthResponse>>
    suspend fun postGrowthResponse(growthResponse: GrowthResponse): Boolean
}
