/*
 * A single daycare activity, known only by its name.
 */
package com.rennonor.SchoolDiary.services.models

class DaycareActivityResponse(
        val name: String
)
