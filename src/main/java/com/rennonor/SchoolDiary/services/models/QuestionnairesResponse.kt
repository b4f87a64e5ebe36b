/*
 * Wraps a list of questionnaires in one Serializable object.
 */
package com.rennonor.SchoolDiary.services.models

import java.io.Serializable
import java.util.ArrayList

data class QuestionnairesResponse(
    val questionnaires: ArrayList<QuestionnaireResponse>
) : Serializable
