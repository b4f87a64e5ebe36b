/*
 * Two tag categories: notice tags and attachment tags.
 */
package com.rennonor.SchoolDiary.pojo

enum class TagAssignedType {
    NOTICE_TAGS,
    ATTACHMENT_TAGS
}
