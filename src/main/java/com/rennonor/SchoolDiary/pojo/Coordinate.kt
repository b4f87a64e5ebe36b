/*
 * An immutable, serializable latitude and longitude pair with value equality.
 */
package com.rennonor.SchoolDiary.pojo

import java.io.Serializable

data class Coordinate(val latitude: Double, val longitude: Double) : Serializable
