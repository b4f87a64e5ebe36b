/*
 * Converts a questionnaire received from the service into the payload object the app works with,
 * copying fields one to one. convertQuestionnaireResponse fills the top level and passes the
 * question list to convertQuestionResponse, which passes each question's options to
 * convertOptionResponse, so one call builds the whole nested tree. A null list at either level
 * becomes an empty list rather than null.
 */
package com.rennonor.SchoolDiary.util

import com.rennonor.SchoolDiary.adapter.CreatingMCQsAdapter
import com.rennonor.SchoolDiary.pojo.Question
import com.rennonor.SchoolDiary.pojo.QuestionnairePayload
import com.rennonor.SchoolDiary.services.models.QuestionOptionResponse
import com.rennonor.SchoolDiary.services.models.QuestionResponse
import com.rennonor.SchoolDiary.services.models.QuestionnaireResponse

object QuestionnaireUtils {
    fun convertQuestionnaireResponse(
        questionnaireResponse: QuestionnaireResponse,
        type: String,
    ): QuestionnairePayload {
        val questionnairePayload = QuestionnairePayload()
        questionnairePayload.id = questionnaireResponse.id
        questionnairePayload.title = questionnaireResponse.title
        // The type comes from the caller, not from the response, so one response can become
        // payloads of different types.
        questionnairePayload.type = type
        questionnairePayload.gradeIds = questionnaireResponse.gradeIds
        questionnairePayload.questions =
            convertQuestionResponse(questionnaireResponse.questions)
        // Both dates are stored in their string form.
        questionnairePayload.validTill = questionnaireResponse.validTill.toString()
        questionnairePayload.validFrom = questionnaireResponse.validFrom.toString()
        questionnairePayload.showCorrectAnswers =
            questionnaireResponse.showCorrectAnswers
        questionnairePayload.showOneByOneQuestions =
            questionnaireResponse.showOneByOneQuestions
        questionnairePayload.canSubmitOnlyOnce = questionnaireResponse.canSubmitOnlyOnce
        questionnairePayload.maxAnswerTime = questionnaireResponse.maxAnswerTime
        return questionnairePayload
    }

    /**
     * Builds new Question objects in the same order as the response. The result is never null,
     * because a null input gives an empty list.
     */
    private fun convertQuestionResponse(questions: ArrayList<QuestionResponse>?): ArrayList<Question> {
        val convertedQuestions = ArrayList<Question>()
        if (questions != null) {
            for (questionResponse in questions) {
                val question = Question()
                question.id = questionResponse.id
                question.type = questionResponse.type
                question.text = questionResponse.text
                question.marks = questionResponse.marks
                question.options = convertOptionResponse(questionResponse.options)
                convertedQuestions.add(question)
            }
        }
        return convertedQuestions
    }

    /**
     * Maps each option into the adapter's OptionData, keeping the id, the text and the
     * correct-answer flag. A null input gives an empty list.
     */
    private fun convertOptionResponse(optionResponse: ArrayList<QuestionOptionResponse>?): ArrayList<CreatingMCQsAdapter.OptionData> {
        val options = ArrayList<CreatingMCQsAdapter.OptionData>()
        if (optionResponse != null) {
            for (questionOptionResponse in optionResponse) {
                val data = CreatingMCQsAdapter.OptionData()
                data.id = questionOptionResponse.id
                data.text = questionOptionResponse.text
                data.isCorrectOption = questionOptionResponse.isCorrectOption
                options.add(data)
            }
        }
        return options
    }
}
