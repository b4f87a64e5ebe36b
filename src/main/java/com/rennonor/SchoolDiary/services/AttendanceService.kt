/*
 * Declares the attendance endpoints for Retrofit to implement; every call names the acting user in
 * the user-id header, and the grade and child calls put the id and the day into the path. A
 * returned Call does nothing until it is executed or enqueued, as the await helpers do.
 */
package com.rennonor.SchoolDiary.services

import com.rennonor.SchoolDiary.pojo.AttendanceChildResponse
import com.rennonor.SchoolDiary.services.models.AttendanceTypesResponse
import com.rennonor.SchoolDiary.services.models.PeriodResponse

import java.util.ArrayList

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path

/**
 * date is the day as "yyyy-M-d".
 */
interface AttendanceService {

    @GET("attendance/types")
    fun getAttendanceTypes(@Header("user-id") forUserId: Long): Call<ArrayList<AttendanceTypesResponse>>

    @GET("attendance/periods/{gradeId}/{date}")
    fun getPeriodList(@Header("user-id") forUserId: Long, @Path("gradeId") gradeId: Long, @Path("date") date: String): Call<ArrayList<PeriodResponse>>

    /**
     * The summary of a whole grade and the attendance of a single child both come back as
     * AttendanceChildResponse.
     */
    @GET("attendance/grade/{gradeId}/{date}")
    fun getPeriodSummary(@Header("user-id") forUserId: Long, @Path("gradeId") gradeId: Long, @Path("date") date: String): Call<AttendanceChildResponse>

    @GET("attendance/child/{childId}/{date}")
    fun getChildAttendance(@Header("user-id") forUserId: Long, @Path("childId") childId: Long, @Path("date") date: String): Call<AttendanceChildResponse>
}
