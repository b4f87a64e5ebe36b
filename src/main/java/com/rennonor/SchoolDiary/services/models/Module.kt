/*
 * Lists two modules, which Gson reads and writes as the strings "fees" and "store".
 */
package com.rennonor.SchoolDiary.services.models

import com.google.gson.annotations.SerializedName

enum class Module {
    @SerializedName("fees") Fees,
    @SerializedName("store") Store
}
