package com.rennonor.SchoolDiary.pojo

/**
 * A notice-board hashtag as stored in TagEntries.
 */
data class Tags(val id: Long, val name: String)
