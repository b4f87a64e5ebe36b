/*
 * Serializable route identity; the data class compares and hashes by id and name together.
 */
package com.rennonor.SchoolDiary.pojo

import java.io.Serializable

data class Route(val id: Long, val name: String) : Serializable
