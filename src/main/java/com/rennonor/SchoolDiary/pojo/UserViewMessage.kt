package com.rennonor.SchoolDiary.pojo

/**
 * One reader of a notice; readDate is the server's date string.
 */
data class UserViewMessage(
    val firstName: String?,
    val lastName: String?,
    val fullName: String?,
    val readDate: String
)
