/*
 * Holds an optional attachment id and optional DaycareMediaRequest media; only media can be
 * reassigned after construction.
 */
package com.rennonor.SchoolDiary.services.models

import com.rennonor.SchoolDiary.pojo.DaycareMediaRequest
import java.io.Serializable

data class QuestionOptionEntryAttachmentRequest(
    val attachmentId: Long?,
    var media: DaycareMediaRequest?
): Serializable
