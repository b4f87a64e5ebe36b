/*
 * Lets list items report whether they are a header or child.
 */
package com.rennonor.SchoolDiary.models

interface IChildSelector {
    enum class DataType {
        HEADER,
        CHILD
    }

    val dataType: DataType
}
