/*
 * Describes one attachment of a question option: its MIME type, numeric id and URL.
 */
package com.rennonor.SchoolDiary.services.models

import java.io.Serializable

data class QuestionOptionAttachmentResponse(
    val mimeType: String,
    val attachmentId: Long,
    val url: String
): Serializable
