/*
 * Loads the bundled country list from a raw JSON resource, parses it with Gson into CountryCode
 * objects sorted by name, and can repeat one entry matching a given dial code at the front.
 */
package com.rennonor.SchoolDiary.pojo

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rennonor.SchoolDiary.R
import java.lang.reflect.Type

data class CountryCode(
    val name: String,
    val code: String,
    val dialCode: Int,
    val displayDialCode: String
) {
    companion object {
        fun getCountryCodes(context: Context, defaultDialCode: Int? = null): ArrayList<CountryCode> {
            val jsonData: String = context.resources.openRawResource(R.raw.country_codes)
                .use { it.readBytes().toString(Charsets.UTF_8) }
            val type: Type = object : TypeToken<List<CountryCode>>() {}.type
            val countryCodes = ArrayList(Gson().fromJson<List<CountryCode>>(jsonData, type)
                .sortedBy { it.name })

            // Repeat the matching country at the top of the list
            if (defaultDialCode != null && defaultDialCode != 0) {
                // Only the first match in name order is copied, so that entry appears twice, at
                // index 0 and in its sorted place; when several countries share a dial code, only
                // the alphabetically first is repeated.
                countryCodes.firstOrNull { it.dialCode == defaultDialCode }?.let {
                    countryCodes.add(0, it)
                }
            }

            return countryCodes
        }
    }
}
