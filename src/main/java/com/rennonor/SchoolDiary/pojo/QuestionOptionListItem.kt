package com.rennonor.SchoolDiary.pojo

/**
 * Unlike the other items, the caller picks the type, and questionId and text may be null.
 */
class QuestionOptionListItem(
        override val type: QuestionListItemType,
        override val questionId: Long?,
        override val text: String?,
        val optionId: Long,
        var value: String? = null,
        var localUrl: String? = null,
        var optionMedia: DaycareMediaRequest? = null,
        override val media: Attachment? = null,
        var isCorrectOption:Boolean? = null

):IQuestionListItem
