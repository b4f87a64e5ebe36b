/*
 * Declares the tracker calls: subscribing a parent under a SignalR connection id, and turning a
 * list of coordinates into a GoogleDirectionsResponse.
 */
package com.rennonor.SchoolDiary.tasks

import com.rennonor.SchoolDiary.pojo.Coordinate
import com.rennonor.SchoolDiary.pojo.Subscription
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.services.models.GoogleDirectionsResponse

interface ITrackerTask {
    suspend fun subscribeForParent(forUserId: Long, signalRConnectionId: String): Result<Subscription>
    suspend fun getRouteCords(coordinates: List<Coordinate>): Result<GoogleDirectionsResponse>
}
