/*
 * A singleton object whose handleNavigation accepts a Context and has an empty body.
 */
package com.rennonor.SchoolDiary

import android.content.Context

object UserAuthHandler {
    fun handleNavigation(context: Context) {
    }
}
