/*
 * Holds a child's ID and name, and is Serializable so it can pass as one object.
 */
package com.rennonor.SchoolDiary.pojo

import java.io.Serializable

data class ChildDetails(var childId: Long, var childName: String) : Serializable
