/*
 * Serializable category whose data-class equality covers both id and the nullable name.
 */
package com.rennonor.SchoolDiary.pojo

import java.io.Serializable

data class StoreCategory(val id: Long, val name: String?) : Serializable
