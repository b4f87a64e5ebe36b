/*
 * Writes the lists the server returns for one user into that user's database, which each method
 * gets from AppRennonor.getSqliteHelper(userId), and reads back children by birthday month.
 * Children go to the handler in one updateChildrenAdmin call. Routes are added one addRoute call
 * at a time. Contacts are deleted and rewritten inside one transaction. The birthday query selects
 * only ids and then loads each child through the handler passed in.
 */
package com.rennonor.SchoolDiary.dbflow;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.rennonor.SchoolDiary.AppRennonor;
import com.rennonor.SchoolDiary.db.SqliteHelper;
import com.rennonor.SchoolDiary.pojo.Child;
import com.rennonor.SchoolDiary.pojo.MyContact;
import com.rennonor.SchoolDiary.pojo.Route;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Bulk writes of what the server lists for a user, and the birthday lookup, on that user's
 * database.
 */
public class DBQuerys {

    public static void addAllChildren(List<Child> children, Context context, long userId) {
        AppRennonor.getSqliteHelper(userId).mOpenHelper.updateChildrenAdmin(children);
    }

    public static void addAllRoute(List<Route> routes, Context context, long userId) {
        // A null list does nothing, and null entries inside it are skipped.
        if (routes == null) return;
        SqliteHelper.DatabaseHandler db = AppRennonor.getSqliteHelper(userId).mOpenHelper;
        for (Route route : routes) {
            if (route != null) db.addRoute(route);
        }
    }

    /**
     * The list is the user's whole contact list and replaces the stored one.
     */
    public static void addAllContact(List<MyContact> contacts, Context context, long userId) {
        SQLiteDatabase db = AppRennonor.getSqliteHelper(userId).mOpenHelper.getWritableDatabase();
        Gson gson = new Gson();
        // The delete and every insert run in one transaction, so a failure part-way rolls back to
        // the old contacts instead of leaving a half-written table.
        db.beginTransaction();
        try {
            // The delete runs even when contacts is null, so a null list leaves the table empty.
            db.delete("contacts", null, null);
            if (contacts != null) {
                for (MyContact contact : contacts) {
                    if (contact == null) continue;
                    // The whole contact is serialized by Gson into the json column, and id, names
                    // and role are also stored as their own columns.
                    JsonObject o = gson.toJsonTree(contact).getAsJsonObject();
                    ContentValues values = new ContentValues();
                    values.put("id", contact.getId());
                    values.put("firstName", contact.getFirstName());
                    values.put("lastName", contact.getLastName());
                    values.put("role", contact.getRole());
                    values.put("json", o.toString());
                    db.insert("contacts", null, values);
                }
            }
            // If an exception skips this line, endTransaction rolls everything back, including the
            // delete.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Children born in the month of calendar, by day of the month.
     */
    public static ArrayList<Child> getAllChildrenForBirthday(SqliteHelper.DatabaseHandler db, Calendar calendar, Context context, long userId) {
        ArrayList<Child> children = new ArrayList<>();
        // Calendar.MONTH counts from zero, so March (2) becomes "03", which matches strftime's
        // two-digit %m.
        String month = String.format(Locale.US, "%02d", calendar.get(Calendar.MONTH) + 1);
        // dob holds milliseconds and is divided down to seconds for 'unixepoch'. With no
        // 'localtime' modifier, SQLite reads the month and day in UTC. Rows are sorted by day,
        // then by first name.
        Cursor c = db.getReadableDatabase().rawQuery("SELECT id FROM children WHERE dob IS NOT NULL "
                + "AND strftime('%m', dob / 1000, 'unixepoch') = ? ORDER BY strftime('%d', dob / 1000, 'unixepoch'), firstname", new String[]{month});
        try {
            while (c.moveToNext()) {
                // Each id is reloaded as a full Child, and ids the handler returns null for are
                // dropped.
                Child child = db.getChildByID(c.getLong(0));
                if (child != null) children.add(child);
            }
        } finally {
            // The cursor is closed even if loading a child throws.
            c.close();
        }
        return children;
    }
}
