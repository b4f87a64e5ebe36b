/*
 * Gives each user-info request the method-name string held in value.
 */
package com.rennonor.SchoolDiary.flutter.plugins

enum class UserInfoManagerPluginCallMethod(val value: String) {
    GetUserId("getLoggedInUserId"),
    GetUserAuthHeader("getUserAuthHeader")
}
