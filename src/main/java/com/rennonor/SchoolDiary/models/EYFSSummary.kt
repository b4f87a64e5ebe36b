package com.rennonor.SchoolDiary.models

/**
 * Row kinds for an EYFS summary; each implementer reports its kind through dataType.
 */
interface EYFSSummary {
    enum class Type { DESCRIPTION, HEADER, QUESTION }
    val dataType: Type
}
