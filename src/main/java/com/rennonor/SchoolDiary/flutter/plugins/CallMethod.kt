/*
 * Pairs five call kinds with their string method names, which are held in value.
 */
package com.rennonor.SchoolDiary.flutter.plugins

enum class CallMethod(val value: String) {
    ConnectToServer("connectToServer"),
    Reconnect("reconnect"),
    Stop("stop"),
    ListenToHubMethod("listenToHubMethod"),
    InvokeServerMethod("invokeServerMethod");
}
