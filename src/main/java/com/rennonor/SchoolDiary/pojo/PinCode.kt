/*
 * Pairs a City with a State; neither field may be null.
 */
package com.rennonor.SchoolDiary.pojo

data class PinCode(
        var city: City,
        var state: State
)
