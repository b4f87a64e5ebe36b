/*
 * Wraps a Retrofit-built GrowthService so callers can fetch and post growth records from
 * coroutines. Both calls suspend on the service call and log what comes back. The fetch passes its
 * Result through unchanged, while the post reduces its outcome to a Boolean.
 */
package com.rennonor.SchoolDiary.tasks

import com.rennonor.SchoolDiary.services.GrowthService
import com.rennonor.SchoolDiary.services.NullableResult
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.services.awaitResult
import com.rennonor.SchoolDiary.services.awaitResultNullable
import com.rennonor.SchoolDiary.services.models.GrowthResponse
import com.rennonor.SchoolDiary.util.Logger

import java.util.ArrayList

import retrofit2.Retrofit

class GrowthTask(val retrofit: Retrofit) : GGrowthTask {
    /**
     * The !! turns a null from Retrofit into an exception as soon as the object is built.
     */
    val growthService: GrowthService = retrofit.create(GrowthService::class.java)!!

    override suspend fun getGrowthResponse(forUserId: Long, childId: Long): Result<ArrayList<GrowthResponse>> {

        return growthService.getGrowthResponse(forUserId,childId)
                    .awaitResult()
            .also { Logger.logger("Data received +++++ $it") }
    }

    override suspend fun postGrowthResponse(growthResponse: GrowthResponse): Boolean {
        return  growthService.postGrowthResponse(growthResponse).awaitResultNullable().let {
            Logger.logger("Timestamp = ${growthResponse.height}")

          // Only NullableResult.Ok yields true; every other variant yields false.
          when(it){
              is NullableResult.Ok ->{

                  Logger.logger("Timestamp = $it")
                  true
              }
              else -> {
                  Logger.logger("Timestamp = $it")
                  false

              }
              
          }

        }

    }


}
