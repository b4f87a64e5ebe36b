/*
 * Two-value status that Gson reads and writes as the lowercase strings success and failed.
 */
package com.rennonor.SchoolDiary.services.models

import com.google.gson.annotations.SerializedName

enum class AtomPaymentVerifyStatus {
  @SerializedName("success")
  Success,

  @SerializedName("failed")
  Failed
}
