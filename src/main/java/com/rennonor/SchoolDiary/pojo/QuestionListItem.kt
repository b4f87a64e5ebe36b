/*
 * Represents a question row that always reports the QUESTION type.
 */
package com.rennonor.SchoolDiary.pojo

/**
 * marks may be null, and media defaults to null when no attachment is given.
 */
class QuestionListItem(override val questionId: Long, override val text: String, val marks:Float?, override val media: Attachment? = null): IQuestionListItem {
    override val type: QuestionListItemType = QuestionListItemType.QUESTION
}
