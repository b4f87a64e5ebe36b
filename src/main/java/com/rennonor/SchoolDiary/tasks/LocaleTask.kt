/*
 * Picks a Locale from the mobile network's country code. When that code gives no display country,
 * it falls back to the first locale in the system configuration, and it returns null if anything
 * throws.
 */
package com.rennonor.SchoolDiary.tasks

import android.content.Context
import android.content.res.Resources
import android.telephony.TelephonyManager
import androidx.core.os.ConfigurationCompat
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.util.Logger
import java.util.Locale

class LocaleTask {
    fun getCurrentLocale(): Locale? {
        try {
            val telephonyManager = AppRennonor.getAppContext()
                    .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

            val countryCode = telephonyManager.networkCountryIso
            Logger.logger("Country Iso: $countryCode")
            // The Locale carries only a country and an empty language.
            var locale = Locale("", countryCode)
            // An empty network country code, as on a device with no cellular network, leaves
            // displayCountry empty and triggers the fallback.
            if (locale.displayCountry == "" || locale.displayCountry == null) {
                //Device can be any model of phone or tablet. We need to fetch default locale as the option.
                Logger.logger("Country display code is null or blank")
                // The fallback takes the first entry of the system's preferred locales, which
                // carries a language as well as a country.
                locale = ConfigurationCompat.getLocales(Resources.getSystem().configuration).get(0)

            } else {
                Logger.logger("Country display code: ${locale.displayCountry}")
            }
            FirebaseCrashlytics.getInstance().recordException(Exception("Locale Found " + locale.country))
            return locale
        } catch (ex: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(ex)
            return null
        }
    }
}
