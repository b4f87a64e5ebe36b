/*
 * Represents a question-list row whose type the caller chooses, carrying an option id plus an
 * optional value, local URL, media and correctness flag.
 */
package com.rennonor.SchoolDiary.pojo

class QuestionOptionListItem(
        override val type: QuestionListItemType,
        override val questionId: Long?,
        questionText: String?,
        val optionId: Long,
        optionValue: String? = null,
        var localUrl: String? = null,
        var optionMedia: DaycareMediaRequest? = null,
        override val media: Attachment? = null,
        correctOption:Boolean? = null

):IQuestionListItem {
    /**
     * The questionText argument becomes the read-only text exposed through IQuestionListItem.
     */
    override val text: String? = questionText
    /**
     * value and isCorrectOption copy their constructor arguments into mutable properties, so they
     * can change after construction.
     */
    var value: String? = optionValue
    var isCorrectOption: Boolean? = correctOption
}
