/*
 * Carries one questionnaire with its validity window, optional questions and marks, submission and
 * display flags and answer-time limit, plus a short label for its closing date.
 */
package com.rennonor.SchoolDiary.services.models

import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

data class QuestionnaireResponse(
    val id: Long,
    val title: String,
    val validFrom: Date,
    val validTill: Date,
    val questions: ArrayList<QuestionResponse>?,
    var submitted: Boolean,
    val totalMarks: Float?,
    val canSubmit: Boolean,
    var gradeIds: ArrayList<Long>,
    val isUtilized: Boolean,
    var showOneByOneQuestions: Boolean,
    var showCorrectAnswers: Boolean,
    var canSubmitOnlyOnce: Boolean,
    var maxAnswerTime: Int?
) : Serializable {
    val validTillText: String
        get() {
            // Default locale; year and time are dropped.
            val fmt = SimpleDateFormat("EEE, MMM d")
            return fmt.format(this.validTill)
        }
}
