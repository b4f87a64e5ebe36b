/*
 * Persists app settings and session data in Android SharedPreferences files opened in private
 * mode, through a singleton of paired getters and setters. Most values live in the file named by
 * DEFAULT_PREF_NAME. Authorization, user variants and the unauthorised flag use AUTHO, which is
 * the same name, so every read and write here goes to one file. Each getter supplies a default
 * when its key is missing. Most setters write synchronously with commit, so a value can be read as
 * soon as the setter returns. Setters that accept null remove the key, so the paired getter falls
 * back to its default.
 */
package com.rennonor.SchoolDiary

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rennonor.SchoolDiary.pojo.PushDetails
import com.rennonor.SchoolDiary.services.models.UserVariantBasicResponse

object PreferenceManagerKt {
    const val DEFAULT_PREF_NAME = "shared_prefs"
    const val DEFAULT_USER_ID = "default_user_id"
    const val USER_UNATHORISED = "user_unathourised"
    const val LANGUAGE = "language"
    const val IS_FORCEUPDATE = "isForceUpdate"
    const val LAST_UPGRADE_SHOWN_TIME="lastUpgradeShownTime"

    // Preferences file of the current default user
    val PREF_NAME:String
        get() = DEFAULT_PREF_NAME + "_" + getDefaultUserId()
    /**
     * Equal to DEFAULT_PREF_NAME, so it names both the file that holds login data and the key the
     * authorization value is stored under inside that file.
     */
    const val AUTHO = DEFAULT_PREF_NAME
    const val REG_ID = "reg_id"
    const val BACKGROUND_TIME = "background_time"
    const val HAS_MIGRATED_TOKEN = "has_migrated_token"
    const val CAMERA_URI = "camera_uri"
    const val PUSHDETAILS = "push_details"
    const val IS_FILECOPIED = "is_file_copied"
    const val IS_INTRO_SCREEN = "isIntroScreen"
    const val INSTALLED_APP_VERSION = "installed_app_version"
    const val INSTALLED_INTERNAL_APP_VERSION = "installed_internal_app_version"
    const val APP_COUNT="app_count"
    /**
     * Every file is opened with MODE_PRIVATE, so only this app can read it. Android caches the
     * instance per name, so repeated calls do not reload the file.
     */
    fun getSharedPreferences(
        name: String,
        context: Context
    ): SharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * Returns the stored value including the "Basic " prefix added by setAuthorization, or an
     * empty string if none was saved. For example, after setAuthorization("abc") this returns
     * "Basic abc".
     */
    fun getAuthorization(context: Context = AppRennonor.getAppContext()): String =
        getSharedPreferences(AUTHO, context).getString(AUTHO, "")

    /**
     * Stores the credential as a ready-made HTTP Basic header value. Passing null deletes it, so
     * getAuthorization then returns an empty string. commit blocks until the write reaches disk,
     * so a request made right after this call sees the new value.
     */
    fun setAuthorization(value: String?, context: Context = AppRennonor.getAppContext()) {
        val editor = context.getSharedPreferences(AUTHO, Context.MODE_PRIVATE).edit()
        if (value != null) {
            editor.putString(AUTHO, "Basic $value")
        } else {
            editor.remove(AUTHO)
        }
        editor.commit()
    }

    /**
     * Deserialises the JSON list saved by setUserVariants. A missing key falls back to "[]", which
     * gives an empty list. Malformed JSON is not caught here, so the Gson exception reaches the
     * caller.
     */
    fun getUserVariants(context: Context = AppRennonor.getAppContext()): ArrayList<UserVariantBasicResponse> =
        getSharedPreferences(AUTHO, context).getString("user-variants", "[]")!!.let {
            // The anonymous TypeToken subclass keeps the generic element type at runtime, so Gson
            // builds UserVariantBasicResponse objects instead of untyped maps.
            Gson().fromJson<ArrayList<UserVariantBasicResponse>>(
                it,
                object : TypeToken<ArrayList<UserVariantBasicResponse>>() {}.type
            )
        }
    /**
     * Null removes the key, after which getUserVariants returns an empty list.
     */
    fun setUserVariants(value: ArrayList<UserVariantBasicResponse>?, context: Context = AppRennonor.getAppContext()) {
        val editor = context.getSharedPreferences(AUTHO, Context.MODE_PRIVATE).edit()
        if (value != null) {
            editor.putString("user-variants", value.toJson())
        } else {
            editor.remove("user-variants")
        }
        editor.commit()
    }
    // Receiver forms of the two setters, used inside with(PreferenceManagerKt) { ... }
    @JvmName("setUserVariantsOf")
    fun ArrayList<UserVariantBasicResponse>.setUserVariants(context: Context) = setUserVariants(this, context)

    /**
     * JvmName is required because each receiver form compiles to the same JVM signature, (value,
     * Context), as the setter it delegates to.
     */
    @JvmName("setAuthorizationOf")
    fun String.setAuthorization(context: Context) = setAuthorization(this, context)

    /**
     * Defaults to true, so a fresh install with no stored flag is treated as unauthorised.
     */
    fun getUnAuthorized(context: Context) =
        getSharedPreferences(AUTHO, context).getBoolean(
            USER_UNATHORISED,
            true
        )

    /**
     * The argument is written as given under USER_UNATHORISED, the same key that getUnAuthorized
     * reads.
     */
    fun setUnAuthorized(authorized: Boolean, context: Context) {
        val editor = getSharedPreferences(AUTHO, context).edit()
        editor.putBoolean(USER_UNATHORISED, authorized)
        editor.commit()
    }

    /**
     * Returns 0 when no user has been set, or after setDefaultUserId(null). PREF_NAME embeds this
     * id, so id 42 gives "shared_prefs_42".
     */
    fun getDefaultUserId(context: Context = AppRennonor.getAppContext()) =
        getSharedPreferences(DEFAULT_PREF_NAME, context).getLong(DEFAULT_USER_ID, 0L)

    fun setDefaultUserId(value: Long?, context: Context = AppRennonor.getAppContext()) {
        val editor = context.getSharedPreferences(DEFAULT_PREF_NAME, Context.MODE_PRIVATE).edit()
        if (value != null) {
            editor.putLong(DEFAULT_USER_ID, value)
        } else {
            editor.remove(DEFAULT_USER_ID)
        }
        editor.commit()
    }

    /**
     * Falls back to "en" when no language has been stored.
     */
    fun getLanguage(context: Context): String =
        getSharedPreferences(DEFAULT_PREF_NAME, context).getString(LANGUAGE, "en")

    fun setLanguage(value: String, context: Context = AppRennonor.getAppContext()) {
        val editor = context.getSharedPreferences(DEFAULT_PREF_NAME, Context.MODE_PRIVATE).edit()
        editor.putString(LANGUAGE, value)
        editor.commit()
    }

    fun getForcefullUpdate(context: Context = AppRennonor.getAppContext()) =
        getSharedPreferences(DEFAULT_PREF_NAME, context).getBoolean(IS_FORCEUPDATE, false)

    fun setForcefullUpdate(accepted: Boolean, context: Context = AppRennonor.getAppContext()) {
        val editor = context.getSharedPreferences(DEFAULT_PREF_NAME, Context.MODE_PRIVATE).edit()
        editor.putBoolean(IS_FORCEUPDATE, accepted)
        editor.commit()
    }
    /**
     * Null means no reminder time is stored. setRemindTime(null) returns to that state, because
     * putString with a null value removes the key.
     */
    fun getRemindTime(context: Context = AppRennonor.getAppContext()): String? =
        getSharedPreferences(DEFAULT_PREF_NAME, context).getString(LAST_UPGRADE_SHOWN_TIME, null)

    fun setRemindTime(time: String?, context: Context = AppRennonor.getAppContext()) {
        val editor = context.getSharedPreferences(DEFAULT_PREF_NAME, Context.MODE_PRIVATE).edit()
        editor.putString(LAST_UPGRADE_SHOWN_TIME, time)
        editor.commit()
    }

    /**
     * -1 signals that no background time has been recorded yet.
     */
    fun getBackgroundTime(context: Context = AppRennonor.getAppContext()) =
        getSharedPreferences(DEFAULT_PREF_NAME, context).getInt(BACKGROUND_TIME, -1)

    fun setBackgroundTime(
        time: Int,
        context: Context = AppRennonor.getAppContext()
    ) {
        val editor = context.getSharedPreferences(DEFAULT_PREF_NAME, Context.MODE_PRIVATE).edit()
        editor.putInt(BACKGROUND_TIME, time)
        editor.commit()
    }

    /**
     * Null until setRegId stores a value. setRegId(null) removes it again.
     */
    fun getRegId(context: Context = AppRennonor.getAppContext()): String? =
        getSharedPreferences(DEFAULT_PREF_NAME, context).getString(
            REG_ID,
            null
        )

    fun setRegId(value: String?, context: Context = AppRennonor.getAppContext()) {
        val editor = context.getSharedPreferences(DEFAULT_PREF_NAME, Context.MODE_PRIVATE).edit()
        editor.putString(REG_ID, value)
        editor.commit()
    }

    fun setCameraURI(uri: String, context: Context = AppRennonor.getAppContext()) {
        val editor = context.getSharedPreferences(DEFAULT_PREF_NAME, Context.MODE_PRIVATE).edit()
        editor.putString(CAMERA_URI, uri)
        editor.commit()
    }

    /**
     * Returns a Uri, or null when nothing is stored or parsing throws. The try block turns any
     * exception into null instead of passing it on.
     */
    fun getCameraURI(context: Context = AppRennonor.getAppContext()) =
        getSharedPreferences(DEFAULT_PREF_NAME, context).getString(CAMERA_URI, null)?.let {
            try {
                Uri.parse(
                    it
                )
            } catch (e: Exception) {
                null
            }
        }


    fun isFilesCopied(context: Context) =
        context.getSharedPreferences(DEFAULT_PREF_NAME, Context.MODE_PRIVATE).getBoolean(
            IS_FILECOPIED,
            false
        )

    fun setIsFilesCopied(value: Boolean, context: Context = AppRennonor.getAppContext()) {
        val editor = context.getSharedPreferences(DEFAULT_PREF_NAME, Context.MODE_PRIVATE).edit()
        editor.putBoolean(IS_FILECOPIED, value)
        editor.commit()
    }

    fun setPushdetails(value: String?, context: Context = AppRennonor.getAppContext()) {
        val editor = context.getSharedPreferences(DEFAULT_PREF_NAME, Context.MODE_PRIVATE).edit()
        editor.putString(PUSHDETAILS, value)
        editor.commit()
    }

    fun getPushdetails(context: Context = AppRennonor.getAppContext()): ArrayList<PushDetails> {
        // Reads from the device-wide file named by DEFAULT_PREF_NAME, where setPushdetails writes.
        val json = getSharedPreferences(DEFAULT_PREF_NAME, context).getString(PUSHDETAILS, null)
        // A missing or empty string returns a new empty list without calling Gson.
        if (json.isNullOrEmpty())
            return arrayListOf<PushDetails>()
        var list = arrayListOf<PushDetails>()
        // Parse failures are logged and swallowed, so callers get the empty list created above
        // instead of an exception.
        try {
            val data = Gson().fromJson<ArrayList<PushDetails>>(json, object : TypeToken<ArrayList<PushDetails>>() {}.type)
            list = data
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return list
    }

    fun setIsIntroScreen(
        isIntroScreen: Boolean,
        context: Context = AppRennonor.getAppContext()
    ) {
        val editor = context.getSharedPreferences(DEFAULT_PREF_NAME, Context.MODE_PRIVATE).edit()
        editor.putBoolean(IS_INTRO_SCREEN, isIntroScreen)
        editor.commit()
    }

    /**
     * Defaults to true, so the intro screen counts as pending until setIsIntroScreen(false) has
     * been stored.
     */
    fun getIsIntroScreen(context: Context = AppRennonor.getAppContext()) =
        getSharedPreferences(DEFAULT_PREF_NAME, context)
            .getBoolean(
                IS_INTRO_SCREEN, true
            )

    fun setLastInstalledVersion(version: Int, context: Context = AppRennonor.getAppContext()) {
        val editor = context.getSharedPreferences(DEFAULT_PREF_NAME, Context.MODE_PRIVATE).edit()
        editor.putInt(INSTALLED_APP_VERSION, version)
        editor.commit()
    }

    /**
     * Returns 0 until setLastInstalledVersion has run, so any stored positive version code
     * compares greater.
     */
    fun getLastInstalledVersion(context: Context = AppRennonor.getAppContext()): Int {
        return getSharedPreferences(DEFAULT_PREF_NAME, context).getInt(INSTALLED_APP_VERSION, 0)
    }

    fun setLastInternalInstalledVersion(version: Int, context: Context = AppRennonor.getAppContext()) {
        val editor = context.getSharedPreferences(DEFAULT_PREF_NAME, Context.MODE_PRIVATE).edit()
        editor.putInt(INSTALLED_INTERNAL_APP_VERSION, version)
        editor.commit()
    }
    /**
     * Returns 0 until setLastInternalInstalledVersion has stored a value.
     */
    fun getLastInternalInstalledVersion(context: Context = AppRennonor.getAppContext()): Int {
        return getSharedPreferences(DEFAULT_PREF_NAME, context).getInt(INSTALLED_INTERNAL_APP_VERSION, 0)
    }

    /**
     * False until setHasMigratedToken(true) has been committed.
     */
    fun getHasMigratedToken(context: Context = AppRennonor.getAppContext()) = getSharedPreferences(DEFAULT_PREF_NAME, context)
        .getBoolean(HAS_MIGRATED_TOKEN, false)

    fun setHasMigratedToken(value: Boolean, context: Context = AppRennonor.getAppContext()) {
        val editor = context.getSharedPreferences(DEFAULT_PREF_NAME, Context.MODE_PRIVATE).edit()
        editor.putBoolean(HAS_MIGRATED_TOKEN, value)
        editor.commit()
    }

    /**
     * Uses apply instead of commit, so the disk write is queued in the background. A get in the
     * same process still sees the new value at once from the in-memory copy.
     */
    fun setAppResumeCountOfNoticeBoard(value:Int, context: Context= AppRennonor.getAppContext()){
        val editor = context.getSharedPreferences(DEFAULT_PREF_NAME, Context.MODE_PRIVATE).edit()
        editor.putInt(APP_COUNT, value)
        editor.apply()
    }
    /**
     * Returns 0 when no count has been stored.
     */
    fun getAppResumeCountOfNoticeBoard(context: Context= AppRennonor.getAppContext(),):Int{
        return getSharedPreferences(DEFAULT_PREF_NAME,context).getInt(APP_COUNT,0)
    }
    /**
     * Also uses apply, so the same timing holds: the value is visible in memory at once and
     * reaches disk later.
     */
    fun setAppResumeCountOfMyDownloads(value:Int,context: Context = AppRennonor.getAppContext()){
        val editor = context.getSharedPreferences(DEFAULT_PREF_NAME, Context.MODE_PRIVATE).edit()
        editor.putInt(APP_COUNT, value)
        editor.apply()
    }
    fun getAppResumeCountOfMyDownloads(context: Context = AppRennonor.getAppContext())
    : Int{
        return getSharedPreferences(DEFAULT_PREF_NAME,context).getInt(APP_COUNT,0)
    }
}
