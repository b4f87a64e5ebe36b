/*
 * Adapts a Retrofit-generated QuestionnaireService into suspend functions that return Result or
 * NullableResult values. Each method forwards its arguments to exactly one service call and hands
 * the returned call to awaitResult, or to awaitResultNullable for posts. The only shared state is
 * the service proxy built from the injected Retrofit, so the methods can be called in any order.
 */
package com.rennonor.SchoolDiary.tasks

import android.content.Context

import com.rennonor.SchoolDiary.pojo.QuestionnairePayload
import com.rennonor.SchoolDiary.services.NullableResult
import com.rennonor.SchoolDiary.services.QuestionnaireService
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.services.awaitResult
import com.rennonor.SchoolDiary.services.awaitResultNullable
import com.rennonor.SchoolDiary.services.models.QuestionnaireEntryRequest
import com.rennonor.SchoolDiary.services.models.QuestionnaireResponse
import com.rennonor.SchoolDiary.services.models.QuestionnairesResponse
import com.rennonor.SchoolDiary.services.models.WorldDateTimeResponse

import java.util.ArrayList

import retrofit2.Retrofit

class QuestionnairesTask(val context: Context, val retrofit: Retrofit): IQuestionnairesTask {

    /**
     * Created once per task instance, and every method below goes through this proxy.
     */
    private val questionnairesService: QuestionnaireService =
        retrofit.create(QuestionnaireService::class.java)

    override suspend fun getQuestionnaires(
        forUserId: Long,
        type: String
    ): Result<ArrayList<QuestionnaireResponse>>
    {
        // "Whizzards" (any case) is sent as "Whizzard"
        val uType = if(type.equals("Whizzards", true)) "Whizzard" else type
        // The staff list comes back as a bare ArrayList, whereas the child query below is wrapped
        // in a QuestionnairesResponse.
        return awaitResult(questionnairesService.getQuestionnairesForStaff(forUserId, uType))
    }

    override suspend fun getQuestionnairesForChild(
        forUserId: Long,
        type: String,
        childId: Long,
        submittedOnly: Boolean
    ): Result<QuestionnairesResponse> {
        // "Whizzards" (any case) is sent as "Whizzard"
        val uType = if(type.equals("Whizzards", true)) "Whizzard" else type
        // Note the argument order: childId is passed before the type, following the service method
        // rather than this function's parameter list.
        return awaitResult(
            questionnairesService.getQuestionnairesForChild(
                forUserId,
                childId,
                uType,
                submittedOnly
            )
        )
    }

    override suspend fun getQuestionnaire(
        forUserId: Long,
        questionnaireId: Long,
        childId: Long
    ): Result<QuestionnaireResponse> {
        return awaitResult(questionnairesService.getQuestionnaire(forUserId, questionnaireId, childId))
    }

    override suspend fun postQuestionnaireEntryRequest(
        forUserId: Long,
        entry: QuestionnaireEntryRequest
    ): NullableResult<Void?>
    {
        // The post has no response body, and Void cannot be instantiated, so a successful result
        // can only carry null.
        return awaitResultNullable<Void>(questionnairesService.postQuestionnaireEntry(forUserId, entry))
    }

    override suspend fun postQuestionnairePayload(
        forUserId: Long,
        questionnairePayload: QuestionnairePayload
    ): NullableResult<Void?> {
        return awaitResultNullable(questionnairesService.postQuestionnairePayload(forUserId, questionnairePayload))
    }

    override suspend fun getWorldTime(): Result<WorldDateTimeResponse>
    {
        // Unlike the other calls, this one takes no user id or filter.
        return awaitResult(questionnairesService.getWorldDateTime())
    }
}
