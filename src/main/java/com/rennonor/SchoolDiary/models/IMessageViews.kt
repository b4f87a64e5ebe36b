/*
 * Lets message list items report a date or user-details type.
 */
package com.rennonor.SchoolDiary.models

interface IMessageViews {
    enum class DataType {
        DATE,
        USER_DETAILS
    }

    val dataType: DataType
}
