/*
 * Extension properties and top-level functions that each forward one call to PreferenceManagerKt,
 * so Kotlin code can write context.authorization or getLanguage(context). toJson is added as a
 * serializer that falls back to toString instead of letting a RuntimeException out.
 */
package com.rennonor.SchoolDiary

import android.content.Context
import android.net.Uri
import com.google.gson.Gson
import com.rennonor.SchoolDiary.services.models.UserVariantBasicResponse

// Top-level shortcuts to PreferenceManagerKt's device-wide settings, for Kotlin callers.

val Context.authorization: String
    get() = PreferenceManagerKt.getAuthorization(this)

val Context.unAuthorized: Boolean
    get() = PreferenceManagerKt.getUnAuthorized(this)

val Context.hasMigratedToken: Boolean
    get() = PreferenceManagerKt.getHasMigratedToken(this)

fun getUserVariants(context: Context): ArrayList<UserVariantBasicResponse> = PreferenceManagerKt.getUserVariants(context)

fun getRegId(context: Context): String? = PreferenceManagerKt.getRegId(context)

fun getLanguage(context: Context): String = PreferenceManagerKt.getLanguage(context)

fun getCameraURI(context: Context): Uri? = PreferenceManagerKt.getCameraURI(context)

fun setCameraURI(uri: String, context: Context) = PreferenceManagerKt.setCameraURI(uri, context)

/**
 * Gson text of any value; null gives "null", and a value Gson cannot read gives its toString().
 */
fun toJson(value: Any?): String = try {
    Gson().toJson(value)
} catch (e: RuntimeException) {
    // Only a RuntimeException is caught here; an Error thrown during serialization still leaves
    // this function.
    value.toString()
}
