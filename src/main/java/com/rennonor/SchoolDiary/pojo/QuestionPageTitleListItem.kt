/*
 * Represents a title row in the question list, with optional total marks.
 */
package com.rennonor.SchoolDiary.pojo

class QuestionPageTitleListItem(override val text : String, val totalMarks: Float?) : IQuestionListItem {
    /**
     * The type is fixed to TITLE, and media and questionId are always null for titles.
     */
    override val type: QuestionListItemType = QuestionListItemType.TITLE
    override val media: Attachment? = null
    override val questionId: Long? = null

}
