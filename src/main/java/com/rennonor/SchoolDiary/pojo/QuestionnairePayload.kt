/*
 * Holds the settings and questions of a questionnaire; every field is nullable, starts as null and
 * can be set after construction.
 */
package com.rennonor.SchoolDiary.pojo

import java.io.Serializable
import java.util.ArrayList

/**
 * Implements Serializable so the whole payload can be passed through Java serialization.
 */
class QuestionnairePayload:Serializable{
    var id: Long? = null
    var title: String?=null
    var questions: ArrayList<Question>? = null
    var gradeIds: ArrayList<Long>? = null
    var showCorrectAnswers: Boolean?=null
    var canSubmitOnlyOnce: Boolean?=null
    var showOneByOneQuestions: Boolean?=null
    var type: String? = null
    /**
     * validFrom and validTill are kept as plain strings, with no parsing or checks here.
     */
    var validFrom : String?=null
    var validTill: String?=null
    var maxAnswerTime: Int?=null

}
