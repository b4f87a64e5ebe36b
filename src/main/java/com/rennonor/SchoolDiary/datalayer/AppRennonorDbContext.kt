/*
 * Keeps at most one open SQLiteDatabase per instance, tagged with the user id it was opened for,
 * and hands it out until that user changes or the database closes.
 */
package com.rennonor.SchoolDiary.datalayer

import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import com.rennonor.SchoolDiary.AppRennonor
import com.rennonor.SchoolDiary.db.SqliteHelper
import kotlin.Pair

abstract class AppRennonorDbContext {

    private var dbHolder: Pair<Long, SQLiteDatabase>? = null

    fun getDb(forUserId: Long): SQLiteDatabase {
        // Reopens when nothing is cached, the cached database is closed, or another user is
        // requested. If opening a writable database throws SQLiteException, it falls back to a
        // readable one.
        if (dbHolder == null || !dbHolder!!.second.isOpen || dbHolder!!.first != forUserId) {
            val sqLiteHelper = AppRennonor.getSqliteHelper(forUserId).mOpenHelper
            var db: SQLiteDatabase
            try {
                db = sqLiteHelper.writableDatabase
            } catch (ex: SQLiteException) {
                ex.printStackTrace()
                db = sqLiteHelper.readableDatabase
            }
            dbHolder = Pair(forUserId, db)
        }
        return dbHolder!!.second
    }

    var db: SQLiteDatabase? = null
        private set

}
