/*
 * Message list date header carrying its text, tagged DATE.
 */
package com.rennonor.SchoolDiary.models

class DateHeader(val headerText: String): IMessageViews {
    override val dataType: IMessageViews.DataType = IMessageViews.DataType.DATE
}
