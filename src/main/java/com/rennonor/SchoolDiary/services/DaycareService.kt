/*
 * Declares the daycare endpoints: one day's field entries for a child, creating, adding to,
 * splitting and deleting entry groups, the activity list and ratings. Every call names the acting
 * user in the user-id header. Each change to a group answers with a DaycareFieldsGroupResponse.
 */
package com.rennonor.SchoolDiary.services

import com.rennonor.SchoolDiary.pojo.DayCare
import com.rennonor.SchoolDiary.pojo.DaycareFieldsGroupResponse
import com.rennonor.SchoolDiary.pojo.DaycareRatings
import com.rennonor.SchoolDiary.pojo.FieldEntryRequest
import com.rennonor.SchoolDiary.services.models.DaycareActivitiesGroupResponse

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface DaycareService {

    /**
     * Year, month and day are separate numbers placed in the path as given, with no padding or
     * formatting here, and the child goes in as the ids query.
     */
    @GET("daycare/children/{year}/{month}/{day}")
    fun getFieldEntriesForChild(@Header("user-id") forUserId: Long, @Path("year") year: Int, @Path("month") month: Int, @Path("day") day: Int, @Query("ids") childId: Long): Call<DayCare>

    /**
     * Without a groupId the entries form new groups; with one they go into that group.
     */
    @POST("daycare/fieldentries")
    fun postFieldEntriesForChild(@Header("user-id") forUserId: Long, @Body fieldEntryRequest: FieldEntryRequest): Call<DaycareFieldsGroupResponse>

    /**
     * This overload adds groupId, which places the group in the path, so it adds entries to that
     * group instead of forming new ones.
     */
    @POST("daycare/fieldentries/{groupId}")
    fun postFieldEntriesForChild(@Header("user-id") forUserId: Long, @Body fieldEntryRequest: FieldEntryRequest, @Path("groupId") groupId: Long): Call<DaycareFieldsGroupResponse>

    /**
     * Moves the request's children out of the group into a new one holding the given entries.
     */
    @POST("daycare/fieldentries/split/{groupId}")
    fun splitFieldEntriesForChild(@Header("user-id") forUserId: Long, @Body fieldEntryRequest: FieldEntryRequest, @Path("groupId") groupId: Long): Call<DaycareFieldsGroupResponse>

    /**
     * With a childId only that child leaves the group; a null childId deletes the whole group.
     */
    @DELETE("daycare/fieldentries/{groupId}")
    fun deleteGroup(@Header("user-id") forUserId: Long, @Path("groupId") groupId: Long, @Query("childId") childId: Long?): Call<DaycareFieldsGroupResponse>

    /**
     * Answers a plain array rather than an ArrayList, so callers get a fixed-size result.
     */
    @GET("daycare/activities")
    fun getActivities(@Header("user-id") forUserId: Long): Call<Array<DaycareActivitiesGroupResponse>>

    /**
     * Posts all ratings for one child in one request; the Void answer means only the status
     * matters.
     */
    @POST("daycare/ratings/{childId}")
    fun postMultipleRatings(@Header("user-id") forUserId: Long, @Body dayCareRatings: DaycareRatings, @Path("childId") childId: Long): Call<Void>
}
