/*
 * A country record whose toString gives only countryName rather than the generated data-class
 * text.
 */
package com.rennonor.SchoolDiary.pojo

import java.io.Serializable

data class Country(var countryId: Int, val countryName: String) : Serializable {
    override fun toString(): String {
        return countryName
    }
}
