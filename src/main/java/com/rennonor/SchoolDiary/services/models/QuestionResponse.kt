/*
 * Describes one question with its answer type, its options as QuestionOptionResponse items, and
 * optional marks and media attachment.
 */
package com.rennonor.SchoolDiary.services.models

import com.rennonor.SchoolDiary.pojo.Attachment

import java.io.Serializable
import java.util.ArrayList

data class QuestionResponse (
    val id: Long,
    val index:  Byte,
    val text: String,
    var type: QuestionAnswerType,
    val options: ArrayList<QuestionOptionResponse>,
    val marks: Float?,
    val media: Attachment?
): Serializable
