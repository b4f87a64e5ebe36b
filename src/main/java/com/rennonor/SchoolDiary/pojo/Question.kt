/*
 * Serializable, fully mutable question model whose properties all start null until assigned.
 */
package com.rennonor.SchoolDiary.pojo

import com.rennonor.SchoolDiary.adapter.CreatingMCQsAdapter
import com.rennonor.SchoolDiary.services.models.QuestionAnswerType
import java.io.Serializable

/**
 * A question being created or edited; id stays null until the server has stored it.
 */
class Question : Serializable {
    var id: Long? = null
    var type: QuestionAnswerType? = null
    var text: String? = null
    /**
     * A nullable Float, so reading it as a number needs a null check or a default.
     */
    var marks: Float? = null
    var options: ArrayList<CreatingMCQsAdapter.OptionData>? = null
}
