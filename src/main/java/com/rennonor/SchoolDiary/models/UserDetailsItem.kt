/*
 * Message view item that wraps one user's details and reports the USER_DETAILS data type.
 */
package com.rennonor.SchoolDiary.models

import com.rennonor.SchoolDiary.pojo.UserViewMessage

class UserDetailsItem(val userDetails: UserViewMessage) : IMessageViews {
    override val dataType: IMessageViews.DataType
        get() = IMessageViews.DataType.USER_DETAILS
}
