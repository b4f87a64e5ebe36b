/*
 * One tag on an attachment: tag ID, name, attachment ID and integer isOwned value.
 */
package com.rennonor.SchoolDiary.pojo

data class AttachmentTag(var tagId: Long, var tagName: String, var attachmentId: Long, var isOwned: Int)
