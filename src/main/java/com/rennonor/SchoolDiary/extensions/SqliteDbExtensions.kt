package com.rennonor.SchoolDiary.extensions

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils

import com.rennonor.SchoolDiary.util.Logger

const val TAG = "SQLiteDbExtensions"

// simple implementation with one column one at a time
fun SQLiteDatabase.addColumn(table: String, column: String, type: String, default: String?) {
    Logger.logger(TAG, "Column existence check: $column in $table")
    var needsAdding = true
    val cursor: Cursor? = this.rawQuery("pragma table_info($table)", null)
    if ((cursor?.moveToFirst()) == true) {
        do {
            if (cursor
                    .getString(cursor.getColumnIndex("name"))
                    .equals(column, ignoreCase = true)
            ) {
                needsAdding = false
                Logger.logger(TAG, "Column exists $column in $table")
                // Leaving the loop early still reaches close() below, because close() follows the
                // loop.
                break
            }
        } while (cursor.moveToNext())
        cursor.close()
    }
    if (needsAdding) {
        Logger.logger(TAG, "Altering table: $table for $column")
        var sql = "ALTER TABLE $table ADD COLUMN $column $type"
        if (default != null)
            // The default is appended as written, so a text default must carry its own quotes, for
            // example 'abc'.
            sql += " DEFAULT $default"
        this.execSQL(sql)
        Logger.logger(TAG, "Altered table: $table for $column")
    }
}

// bulk implementation with multiple columns at a time
fun SQLiteDatabase.addColumn(table: String, vararg columns: SqliteDbColumnInfo) {
    val presentColumns = mutableListOf<String>()
    Logger.logger(TAG, "Column existence check: (${TextUtils.join(",", columns.map { "'${it.name}'" })}) in $table")
    val cursor: Cursor? = this.rawQuery("pragma table_info($table)", null)
    if ((cursor?.moveToFirst()) == true) {
        do {
            // Every existing column name is collected first, so each requested column needs only
            // one lookup against this list.
            presentColumns.add(cursor.getString(cursor.getColumnIndex("name")))
        } while (cursor.moveToNext())
        cursor.close()
    }

    presentColumns.forEach {
        Logger.logger(TAG, "Column exists $it in $table")
    }

    // contains() is case-sensitive, so a requested "Name" does not match an existing "name" here.
    columns.filterNot { presentColumns.contains(it.name) }.forEach {
        Logger.logger(TAG, "Altering table: $table for ${it.name}")
        var sql = "ALTER TABLE $table ADD COLUMN ${it.name} ${it.type}"
        if (it.default != null)
            sql += " DEFAULT ${it.default}"
        // Each missing column gets its own ALTER statement, run in the order the vararg lists the
        // columns.
        this.execSQL(sql)
        Logger.logger(TAG, "Altered table: $table for ${it.name}")
    }
}
