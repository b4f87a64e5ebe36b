/*
 * Summary item of type QUESTION with a question text and an integer rating that starts at 0.
 */
package com.rennonor.SchoolDiary.models

import com.rennonor.SchoolDiary.pojo.EYFSEntry

class TypeQuestion(eyfsEntry: EYFSEntry.LearningOutcomeFields): EYFSSummary {
    override val dataType: EYFSSummary.Type
        get() = EYFSSummary.Type.QUESTION

    var question: String? = ""
    var rating: Int = 0
}
