/*
 * Implements ITrackerTask on Retrofit. A single TripsService, built once from the given instance,
 * serves both calls: subscribing a parent's SignalR connection id, and fetching directions for a
 * list of coordinates. Each call awaits its Retrofit call through awaitResult and hands back that
 * Result unchanged.
 */
package com.rennonor.SchoolDiary.tasks

import com.rennonor.SchoolDiary.pojo.Coordinate
import com.rennonor.SchoolDiary.pojo.Subscription
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.services.TripsService
import com.rennonor.SchoolDiary.services.awaitResult
import com.rennonor.SchoolDiary.services.models.GoogleDirectionsResponse

import retrofit2.Retrofit

class TrackerTask(val retrofit: Retrofit) : ITrackerTask {
    private val tripsService: TripsService = retrofit.create(TripsService::class.java)

    override suspend fun subscribeForParent(forUserId: Long, signalRConnectionId: String): Result<Subscription> =
            tripsService.postSubscribe(forUserId, signalRConnectionId).awaitResult()

    override suspend fun getRouteCords(coordinates: List<Coordinate>): Result<GoogleDirectionsResponse> =
            tripsService.getRouteCords(coordinates).awaitResult()
}
