/*
 * Holds one answer option: its index, optional text, value or attachment, and whether it is
 * correct.
 */
package com.rennonor.SchoolDiary.services.models

import java.io.Serializable

data class QuestionOptionResponse(
    val id: Long,
    val index: Byte,
    var text: String?,
    var value: String?,
    var attachment: QuestionOptionAttachmentResponse?,
    val isCorrectOption: Boolean
) : Serializable
