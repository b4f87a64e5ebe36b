/*
 * A city tied to its State; toString gives only cityName, so printed or displayed objects show
 * just the name.
 */
package com.rennonor.SchoolDiary.pojo

import java.io.Serializable

data class City(var cityID: Int, var state: State, val cityName: String) : Serializable {
    override fun toString(): String {
        return cityName
    }
}
