/*
 * Holds a checkout result: status fields, cost breakdown, order ID, cart products and delivery
 * details. Gson maps the nested enum from the JSON strings notRequired, optional and mandatory,
 * and Serializable lets the whole object go through Java serialization.
 */
package com.rennonor.SchoolDiary.pojo

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class CheckOut : Serializable {
    var status: String? = null
    var statusCode: Int = 0
    var message: String? = null
    /**
     * Each amount starts at 0.0, so any part of the breakdown that is never set reads as zero.
     */
    var cartAmount: Double = 0.toDouble()
    var convenienceFee: Double = 0.toDouble()
    var tax: Double = 0.toDouble()
    var deliveryCharges: Double = 0.toDouble()
    var totalAmount: Double = 0.toDouble()
    var orderId: Long = 0
    var cartProducts: List<StoreProduct>? = null
    var deliverTo: String? = null
    var deliverToFields: ArrayList<StoreProduct.DeliverToFields>? = null
    // Falls back to NOT_REQUIRED when the backing field ends up null.
    var alternateAddressConfig: AlternateAddressConfig = AlternateAddressConfig.NOT_REQUIRED
        get() = field ?: AlternateAddressConfig.NOT_REQUIRED
        set(value) {
            field = value
        }
    var deliveryChargeMessage: String? = null

    /**
     * Always returns the current totalAmount, so it follows later changes to that field.
     */
    val price: Double
        get() = totalAmount

    enum class AlternateAddressConfig {
        @SerializedName("notRequired")
        NOT_REQUIRED,
        @SerializedName("optional")
        OPTIONAL,
        @SerializedName("mandatory")
        MANDATORY
    }
}
