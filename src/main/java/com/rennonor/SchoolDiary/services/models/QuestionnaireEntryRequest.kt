/*
 * Carries the option entries submitted for one questionnaire and child, plus an isAutoSubmit flag.
 */
package com.rennonor.SchoolDiary.services.models

import java.io.Serializable
import java.util.ArrayList

data class QuestionnaireEntryRequest(
    val questionnaireId: Long,
    val childId: Long,
    val values: ArrayList<QuestionOptionEntryRequest>,
    val isAutoSubmit: Boolean
): Serializable
