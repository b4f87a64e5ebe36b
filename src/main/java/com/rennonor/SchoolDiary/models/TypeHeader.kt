/*
 * Summary item of type HEADER with a fixed header text and a title that can be changed.
 */
package com.rennonor.SchoolDiary.models

class TypeHeader(val headerText: String): EYFSSummary {
    override val dataType: EYFSSummary.Type
        get() = EYFSSummary.Type.HEADER

    var title: String? = ""
}
