/*
 * Pairs a notice id with one attachment id as a data class.
 */
package com.rennonor.SchoolDiary.pojo

data class NoticeBoardIds(
    var noticeId: Long,
    var attachmentId: Long
)
