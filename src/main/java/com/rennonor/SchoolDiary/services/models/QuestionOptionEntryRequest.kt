/*
 * Answers one option by id, with an optional text value and an optional attachment that stays
 * replaceable.
 */
package com.rennonor.SchoolDiary.services.models

import java.io.Serializable

data class QuestionOptionEntryRequest(
    val optionId: Long,
    val value: String?,
    var attachment: QuestionOptionEntryAttachmentRequest?
): Serializable
