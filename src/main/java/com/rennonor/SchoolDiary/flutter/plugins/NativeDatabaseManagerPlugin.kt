/*
 * Serves the Flutter method channel "schooldiary.database" with two answers: the path of the
 * database file for the user id given at construction, and a fixed database version.
 * onAttachedToEngine must run first, because it creates the channel and registers this object as
 * the handler. onDetachedFromEngine removes the handler again.
 */
package com.rennonor.SchoolDiary.flutter.plugins

import com.rennonor.SchoolDiary.AppRennonor

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File

class NativeDatabaseManagerPlugin(val loggedInUserId: Long) :
    FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * This field is assigned only in onAttachedToEngine, so detaching before attaching throws an
     * UninitializedPropertyAccessException.
     */
    lateinit var channel: MethodChannel
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "schooldiary.database")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            NativeDatabaseManagerPluginCallMethod.GetDbPathForLoggedInUserId.value -> {
                // Example: for user 42 this is SchoolDiary_42.db inside the app's database
                // directory.
                val dbFile: File = AppRennonor.getAppContext()
                    .getDatabasePath("SchoolDiary_" + loggedInUserId + ".db")
                result.success(dbFile.path)
            }
            // The version is a constant and does not depend on the user.
            NativeDatabaseManagerPluginCallMethod.GetDbVersion.value -> result.success(36)
            else -> result.notImplemented()
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }
}
