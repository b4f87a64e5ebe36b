/*
 * Lists the method names that NativeDatabaseManagerPlugin matches incoming channel calls against.
 */
package com.rennonor.SchoolDiary.flutter.plugins

enum class NativeDatabaseManagerPluginCallMethod(val value: String) {
    GetDbPathForLoggedInUserId("getDbPathForLoggedInUserId"),
    GetDbVersion("getDbVersion")
}
