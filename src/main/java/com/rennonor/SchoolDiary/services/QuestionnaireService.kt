/*
 * Declares the questionnaire endpoints: lists for staff or for a child, reading one questionnaire,
 * posting a filled entry, creating or editing a questionnaire, and reading the world time. Every
 * call except the world-time one names the acting user in user-id.
 */
package com.rennonor.SchoolDiary.services

import com.rennonor.SchoolDiary.pojo.QuestionnairePayload
import com.rennonor.SchoolDiary.services.models.QuestionnaireEntryRequest
import com.rennonor.SchoolDiary.services.models.QuestionnaireResponse
import com.rennonor.SchoolDiary.services.models.QuestionnairesResponse
import com.rennonor.SchoolDiary.services.models.WorldDateTimeResponse

import java.util.ArrayList

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface QuestionnaireService {

    @GET("questionnaires/staff")
    fun getQuestionnairesForStaff(@Header("user-id") forUserId: Long, @Query("type") type: String): Call<ArrayList<QuestionnaireResponse>>

    /**
     * submittedOnly is sent as submitted=true or false, and the answer is a QuestionnairesResponse
     * wrapper, not a bare list as in the staff call.
     */
    @GET("questionnaires/child/{childId}")
    fun getQuestionnairesForChild(@Header("user-id") forUserId: Long, @Path("childId") childId: Long, @Query("type") type: String, @Query("submitted") submittedOnly: Boolean): Call<QuestionnairesResponse>

    /**
     * childId is a non-null Long, so the childId query is always sent.
     */
    @GET("questionnaires/{questionnaireId}")
    fun getQuestionnaire(@Header("user-id") forUserId: Long, @Path("questionnaireId") questionnaireId: Long, @Query("childId") childId: Long): Call<QuestionnaireResponse>

    @POST("questionnaires/entry")
    fun postQuestionnaireEntry(@Header("user-id") forUserId: Long, @Body entry: QuestionnaireEntryRequest): Call<Void>

    /**
     * A payload with an id edits that questionnaire; one without creates a new one.
     */
    @POST("questionnaires")
    fun postQuestionnairePayload(@Header("user-id") forUserId: Long, @Body questionnairePayload: QuestionnairePayload): Call<Void>

    /**
     * The only call here with no header and no parameter.
     */
    @GET("worldtime")
    fun getWorldDateTime(): Call<WorldDateTimeResponse>
}
