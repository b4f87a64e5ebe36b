/*
 * Enumerates four kinds of answer to a question, each read and written by Gson under its camelCase
 * string.
 */
package com.rennonor.SchoolDiary.services.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

enum class QuestionAnswerType : Serializable {
    @SerializedName("text") TEXT,
    @SerializedName("singleChoice") SINGLECHOICE,
    /**
     * Gson matches these names exactly, so a JSON value such as "multiplechoice" maps to none of
     * the constants.
     */
    @SerializedName("multipleChoice") MULTIPLECHOICE,
    @SerializedName("documents") DOCUMENTS
}
