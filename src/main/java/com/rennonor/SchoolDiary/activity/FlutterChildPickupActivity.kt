/*
 * Registers two plugins on the engine, both bound to the same user id, so Dart reads user info and
 * database data for one user. The id comes from the user-id extra, or from the logged-in user when
 * the extra is absent.
 */
package com.rennonor.SchoolDiary.activity

import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.flutter.plugins.NativeDatabaseManagerPlugin
import com.rennonor.SchoolDiary.flutter.plugins.UserInfoManagerPlugin
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/**
 * Flutter host of child pickup (routes "/child-pickup-user" and "/child-pickup-staff"). Dart reads
 * the user ("user-id") and the user's database through the two plugins. Java callers reach the
 * inherited static FlutterActivity.withNewEngine() through this class.
 */
class FlutterChildPickupActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // A launch without the extra opens pickup for the account that is logged in now.
        val userId = intent.getLongExtra("user-id", AppRennonor.getLoggedInUserId())
        flutterEngine.plugins.add(UserInfoManagerPlugin(userId))
        flutterEngine.plugins.add(NativeDatabaseManagerPlugin(userId))
    }
}
