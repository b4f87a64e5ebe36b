/*
 * Answers Flutter requests on the userinfo channel with the logged-in user id and the
 * authorization header.
 */
package com.rennonor.SchoolDiary.flutter.plugins

import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.PreferenceManagerKt

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class UserInfoManagerPlugin(val loggedInUserId: Long) : FlutterPlugin, MethodChannel.MethodCallHandler {

    lateinit var channel: MethodChannel

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "schooldiary.userinfo")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {

            // The id is sent as a string, so the Flutter side receives text rather than an
            // integer.
            UserInfoManagerPluginCallMethod.GetUserId.value -> result.success(loggedInUserId.toString())

            // The header is looked up on every call rather than captured when the plugin is
            // constructed.
            UserInfoManagerPluginCallMethod.GetUserAuthHeader.value -> result.success(PreferenceManagerKt.getAuthorization(AppRennonor.getAppContext()))

            else -> result.notImplemented()
        }
    }

    /**
     * Clearing the handler stops further calls from reaching this instance after the engine
     * detaches.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }
}
