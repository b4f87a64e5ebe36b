/*
 * Declares the questionnaire calls: listing by type, fetching one or all for a child, posting
 * entries or payloads, and reading the world time.
 */
package com.rennonor.SchoolDiary.tasks

import com.rennonor.SchoolDiary.pojo.QuestionnairePayload
import com.rennonor.SchoolDiary.services.NullableResult
import com.rennonor.SchoolDiary.services.Result
import com.rennonor.SchoolDiary.services.models.QuestionnaireEntryRequest
import com.rennonor.SchoolDiary.services.models.QuestionnaireResponse
import com.rennonor.SchoolDiary.services.models.QuestionnairesResponse
import com.rennonor.SchoolDiary.services.models.WorldDateTimeResponse

import java.util.ArrayList

interface IQuestionnairesTask {
    suspend fun getQuestionnaires(forUserId: Long, type: String): Result<ArrayList<QuestionnaireResponse>>
    /**
     * Unlike getQuestionnaires, this returns a single QuestionnairesResponse and takes a
     * submittedOnly flag.
     */
    suspend fun getQuestionnairesForChild(forUserId: Long, type: String, childId: Long, submittedOnly: Boolean): Result<QuestionnairesResponse>

    suspend fun getQuestionnaire(forUserId: Long, questionnaireId: Long, childId: Long): Result<QuestionnaireResponse>
    /**
     * NullableResult<Void?> means success carries no value, only the outcome.
     */
    suspend fun postQuestionnaireEntryRequest(forUserId: Long, entry: QuestionnaireEntryRequest): NullableResult<Void?>
    /**
     * Returns the same value-less NullableResult as postQuestionnaireEntryRequest, so callers
     * check only which variant arrives.
     */
    suspend fun postQuestionnairePayload(forUserId: Long, questionnairePayload: QuestionnairePayload): NullableResult<Void?>
    /**
     * This is the only call here that takes no user id.
     */
    suspend fun getWorldTime(): Result<WorldDateTimeResponse>
}
