/*
 * Maps the JSON value "error" to Error; Gson reads any other value as null.
 */
package com.rennonor.SchoolDiary.services.models

import com.google.gson.annotations.SerializedName

enum class RazorPayConfigStatus {
  @SerializedName("error")
  Error
}
