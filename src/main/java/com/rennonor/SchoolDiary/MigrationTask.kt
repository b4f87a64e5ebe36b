/*
 * Brings stored app data from an older layout up to internal version 1. migrateAsync runs migrate
 * on the IO dispatcher inside this singleton scope. migrate reads the stored internal version and
 * calls step functions until that value reaches 1, then sets migrated. The single step,
 * migrateTo1, either clears a signed-out install or moves the shared preferences and
 * SchoolDiary.db into files keyed by the signed-in user's id, then opens every per-user database
 * and records the new versions. dispose cancels running migrations without ending the scope.
 */
package com.rennonor.SchoolDiary

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import com.rennonor.SchoolDiary.pojo.UserResponse
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

@Singleton
class MigrationTask @Inject constructor(
    private val appRennonor: AppRennonor
) : CoroutineScope {
    var migrated = false

    /**
     * Read on every launch, so the job declared at the bottom is already initialised by then; the
     * SupervisorJob keeps one failed migration from cancelling the scope.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    fun migrateAsync() {
        launch(Dispatchers.IO) { migrate() }
    }

    fun dispose() {
        job.cancelChildren()
    }

    fun migrate() {
        var version = PreferenceManagerKt.getLastInternalInstalledVersion(appRennonor.applicationContext)
        // Each step must raise the stored version, or this loop never ends; a negative version
        // reaches the else branch and throws.
        while (version < 1) {
            when (version) {
                0 -> migrateTo1()
                else -> {
                    throw NotImplementedError("Migration missing: $version -> 1")
                }
            }
            version = PreferenceManagerKt.getLastInternalInstalledVersion(appRennonor.applicationContext)
        }
        migrated = true
    }

    private fun migrateTo1() {
        //  This is 0 to 1(app_shared_prefs to shared_prefs) migration
        val prefsFile =
            File(
                appRennonor.applicationContext.getDir("shared_prefs", Context.MODE_PRIVATE).path.replace(
                    "app_shared_prefs",
                    "shared_prefs"
                ), "shared_prefs.xml"
            )

        // For a signed-out install, only the three listed keys are kept, and then the old database
        // is removed.
        if (PreferenceManagerKt.getUnAuthorized(appRennonor.applicationContext)) {
            if (prefsFile.exists()) {
                val sharedPrefs =
                    appRennonor.applicationContext.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE)
                val animationShownMap: MutableMap<String, *> =
                    sharedPrefs.all
                val animationShownEditor: SharedPreferences.Editor =
                    sharedPrefs.edit()

                val except = arrayOf(
                    "reg_id", "is_file_copied", "isIntroScreen"
                )

                for ((key) in animationShownMap.toList()) {
                    if (!except.contains(key)) {
                        animationShownEditor.remove(key)
                    }
                }
                animationShownEditor.commit()
            }
            deleteDatabase()

        } else {

            val defaultPrefs =
                appRennonor.applicationContext.getSharedPreferences("shared_prefs", Context.MODE_PRIVATE)

            val migratedId = run {
                val sharedUser = defaultPrefs.getString("shared_user", null)
                if (sharedUser != null) {
                    // The stored user JSON is parsed only for its id; a missing string or a
                    // missing id sends the install down the signed-out path below.
                    sharedUser.fromJson<UserResponse?>()?.id
                } else {
                    null
                }
            }

            if (migratedId == null) {

                PreferenceManagerKt.setUnAuthorized(true, appRennonor.applicationContext)
                deleteDatabase()

            } else {
                // For id 42 this is shared_prefs_42, and the database below becomes
                // SchoolDiary_42.db.
                val migratedPrefs = appRennonor.applicationContext.getSharedPreferences(
                    "shared_prefs_${migratedId}", Context.MODE_PRIVATE
                )

                val defaultPrefsEditor = defaultPrefs.edit()
                val migratedPrefsEditor = migratedPrefs.edit()

                val exceptMigrated = arrayOf(
                    "default_user_id",
                    "shared_prefs",
                    "language",
                    "lastUpgradeShownTime",
                    "background_time",
                    "user_unathourised",
                    "reg_id",
                    "camera_uri",
                    "isForceUpdate",
                    "is_file_copied",
                    "push_details",
                    "isIntroScreen",
                    "has_migrated_token",
                    "installed_app_version",
                    "installed_internal_app_version"
                )

                // Every non-null value of a supported type is copied to the user's file; other
                // types, such as string sets, match no branch and are not copied. Keys outside the
                // exception list are then removed from the shared file, so device-wide settings
                // stay there.
                for ((key, value) in defaultPrefs.all.toList()) {
                    when {
                        value == null -> {
                        }
                        value is Boolean -> migratedPrefsEditor.putBoolean(key, value)
                        value is Long -> migratedPrefsEditor.putLong(key, value)
                        value is Int -> migratedPrefsEditor.putInt(key, value)
                        value is Float -> migratedPrefsEditor.putFloat(key, value)
                        value is String -> migratedPrefsEditor.putString(key, value)
                    }
                    if (!exceptMigrated.contains(key)) {
                        defaultPrefsEditor.remove(key)
                    }
                }
                // commit writes synchronously, so both files are saved before the database files
                // are moved and the version is recorded.
                defaultPrefsEditor.commit()
                migratedPrefsEditor.commit()
                UserPreferenceManager.forUser(migratedId, appRennonor.applicationContext).isSetupComplete = true

                val oldDb = appRennonor.applicationContext.getDatabasePath("SchoolDiary.db")
                // The -shm and -wal companions are renamed along with the main file, so its
                // write-ahead log stays paired with it.
                if (oldDb.exists()) oldDb.renameTo(
                    appRennonor.applicationContext.getDatabasePath(
                        "SchoolDiary_${migratedId}.db"
                    )
                )

                val oldDbShm =
                    appRennonor.applicationContext.getDatabasePath("SchoolDiary.db-shm")
                if (oldDbShm.exists()) oldDbShm.renameTo(
                    appRennonor.applicationContext.getDatabasePath(
                        "SchoolDiary_${migratedId}.db-shm"
                    )
                )

                val oldDbWal =
                    appRennonor.applicationContext.getDatabasePath("SchoolDiary.db-wal")
                if (oldDbWal.exists()) oldDbWal.renameTo(
                    appRennonor.applicationContext.getDatabasePath(
                        "SchoolDiary_${migratedId}.db-wal"
                    )
                )

                PreferenceManagerKt.setDefaultUserId(migratedId, appRennonor.applicationContext)
            }
        }
        // Only names like SchoolDiary_42.db pass: -shm and -wal files fail the suffix test and a
        // non-numeric middle fails toLongOrNull, so each opened handler gets a numeric user id.
        appRennonor.applicationContext.databaseList().forEach {
            if (it?.startsWith("SchoolDiary_") == true && it.endsWith(
                    ".db"
                )
            ) {
                (it.removePrefix("SchoolDiary_")
                    .removeSuffix(".db").toLongOrNull())?.let { uid ->
                    appRennonor.getDatabaseHandler(uid).open()
                }
            }
        }
        // Written last, so a run that throws earlier leaves the version unchanged and migrate
        // repeats this step next time.
        PreferenceManagerKt.setLastInstalledVersion(1, appRennonor.applicationContext)
        PreferenceManagerKt.setLastInternalInstalledVersion(1, appRennonor.applicationContext)
    }


    @SuppressLint("ApplySharedPref")
    private fun deleteDatabase() {
        val oldDb = appRennonor.applicationContext.getDatabasePath("SchoolDiary.db")
        if (oldDb.exists()) oldDb.delete()
        val oldDbShm = appRennonor.applicationContext.getDatabasePath("SchoolDiary.db-shm")
        if (oldDbShm.exists()) oldDbShm.delete()
        val oldDbWal = appRennonor.applicationContext.getDatabasePath("SchoolDiary.db-wal")
        if (oldDbWal.exists()) oldDbWal.delete()
    }

    private val job: Job = SupervisorJob()
}
