/*
 * Wraps one optional File in a mutable, serializable data class.
 */
package com.rennonor.SchoolDiary.pojo

import java.io.File
import java.io.Serializable

data class DocsDetails(var file: File?) : Serializable
