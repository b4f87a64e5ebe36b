/*
 * The JSON value "success" maps to Success, the only constant.
 */
package com.rennonor.SchoolDiary.services.models

import com.google.gson.annotations.SerializedName

enum class RazorPaymentVerifyStatus {
  @SerializedName("success")
  Success
}
