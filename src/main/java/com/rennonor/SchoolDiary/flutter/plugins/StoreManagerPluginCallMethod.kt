/*
 * Names the two method-channel calls that StoreManagerPlugin accepts, each mapped to its wire
 * string.
 */
package com.rennonor.SchoolDiary.flutter.plugins

enum class StoreManagerPluginCallMethod(val value: String) {
    GetProductIds("getProductIds"),
    Send("send")
}
