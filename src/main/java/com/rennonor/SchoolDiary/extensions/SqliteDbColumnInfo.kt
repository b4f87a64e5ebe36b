/*
 * Describes one column to add: its name, SQL type and optional raw DEFAULT value.
 */
package com.rennonor.SchoolDiary.extensions

class SqliteDbColumnInfo(val name: String, val type: String, val default: String?)
