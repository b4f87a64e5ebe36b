/*
 * Holds one tag linked to a message, with an integer ownership flag.
 */
package com.rennonor.SchoolDiary.pojo

data class NoticeTag(
        var tagId : Long,
        var tagName : String,
        var messageId : Long,
        var isOwned : Int
)
