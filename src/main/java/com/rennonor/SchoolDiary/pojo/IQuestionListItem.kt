package com.rennonor.SchoolDiary.pojo

/**
 * A row of a questionnaire list: the title, a question or one of its options.
 */
interface IQuestionListItem {
    val type: QuestionListItemType
    val questionId: Long?
    val text: String?
    val media: Attachment?
}
