/*
 * Pairs one attachment ID with the full list of tags on that attachment.
 */
package com.rennonor.SchoolDiary.pojo

data class AllAttachmentTags(var attachmentId: Long, var attachmentTags: ArrayList<AttachmentTag>)
