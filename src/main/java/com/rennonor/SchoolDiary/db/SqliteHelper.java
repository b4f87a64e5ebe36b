/*
 * Owns the per-user SQLite schema and most of the app's queries. The static TABLES map declares
 * every table, and DatabaseHandler builds them when a file is created and applies them again on
 * upgrade. To write a model, tree turns it into a Gson JsonObject, num, str and bool copy the
 * fields queries need into columns, and the whole object goes into json. To read, the json is
 * parsed, column values are laid over it, and Gson rebuilds the model. Writers of many rows use
 * one transaction each, and single rows go through upsert: an update that falls back to an insert.
 */
package com.rennonor.SchoolDiary.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rennonor.SchoolDiary.datalayer.DaycareQueries;
import com.rennonor.SchoolDiary.extensions.SqliteDbColumnInfo;
import com.rennonor.SchoolDiary.extensions.SqliteDbExtensionsKt;
import com.rennonor.SchoolDiary.pojo.Channel;
import com.rennonor.SchoolDiary.pojo.ChannelMessage;
import com.rennonor.SchoolDiary.pojo.Child;
import com.rennonor.SchoolDiary.pojo.DayCareParentResponse;
import com.rennonor.SchoolDiary.pojo.DaycareChildrenGroupResponse;
import com.rennonor.SchoolDiary.pojo.ExamReport;
import com.rennonor.SchoolDiary.pojo.Grade;
import com.rennonor.SchoolDiary.pojo.MediaDetails;
import com.rennonor.SchoolDiary.pojo.MessageResponse;
import com.rennonor.SchoolDiary.pojo.MyContact;
import com.rennonor.SchoolDiary.pojo.Notifications;
import com.rennonor.SchoolDiary.pojo.Route;
import com.rennonor.SchoolDiary.pojo.RouteStop;
import com.rennonor.SchoolDiary.pojo.StoreProduct;
import com.rennonor.SchoolDiary.pojo.Tag;
import com.rennonor.SchoolDiary.pojo.TimeTable;
import com.rennonor.SchoolDiary.pojo.Wall;
import com.rennonor.SchoolDiary.pojo.WallResponse;
import com.rennonor.SchoolDiary.util.IOUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * One database per user, in the file SchoolDiary_{userId}.db. Objects that come from the server are
 * kept whole as JSON in a "json" column; the columns beside it hold what the queries filter,
 * sort or update on, and they win over the JSON when a row is read back.
 */
public class SqliteHelper {

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade the next time a file created under
     * a lower number is opened.
     */
    private static final int DATABASE_VERSION = 36;

    /**
     * Public, so callers reach the query methods directly through this handler.
     */
    public DatabaseHandler mOpenHelper;

    public SqliteHelper(Context context, long userId) {
        mOpenHelper = new DatabaseHandler(context, userId);
    }

    /**
     * Opens or creates the file now, which runs onCreate or onUpgrade before the first query
     * instead of during it. Returns this so the call can be chained after the constructor.
     */
    public SqliteHelper open() {
        mOpenHelper.getWritableDatabase();
        return this;
    }

    /**
     * Shorthand for a column without a default value.
     */
    private static SqliteDbColumnInfo col(String name, String type) {
        return new SqliteDbColumnInfo(name, type, null);
    }

    /**
     * Table name to its columns. Both onCreate and onUpgrade are built from this, so an older file
     * gains the tables and columns it lacks.
     */
    private static final Map<String, SqliteDbColumnInfo[]> TABLES = new LinkedHashMap<>();

    static {
        // LinkedHashMap keeps insertion order, so onCreate and onUpgrade handle tables in this
        // order. The children columns are the ones queries filter and sort on.
        // IncidentReportQueries selects firstname, lasttname and fullname by these same names.
        TABLES.put("children", new SqliteDbColumnInfo[]{col("id", "INTEGER"), col("parentId", "INTEGER"),
                col("gradeId", "INTEGER"), col("firstname", "TEXT"), col("lasttname", "TEXT"),
                col("fullname", "TEXT"), col("dob", "INTEGER"), col("json", "TEXT")});
        // Holds only ids. addDayCareChildren keeps each full child in children and lists here
        // which of them are daycare children.
        TABLES.put("DaycareChildren", new SqliteDbColumnInfo[]{col("id", "INTEGER")});
        TABLES.put("grades", new SqliteDbColumnInfo[]{col("id", "INTEGER"), col("name", "TEXT"), col("json", "TEXT")});
        TABLES.put("tags", new SqliteDbColumnInfo[]{col("id", "TEXT"), col("name", "TEXT"), col("json", "TEXT")});
        TABLES.put("contacts", new SqliteDbColumnInfo[]{col("id", "INTEGER"), col("firstName", "TEXT"),
                col("lastName", "TEXT"), col("role", "TEXT"), col("json", "TEXT")});
        // One head row per thread. putWall and refreshWallHead keep it on the thread's latest
        // message, and getAllWallItems lists these rows.
        TABLES.put("wall", new SqliteDbColumnInfo[]{col("id", "INTEGER"), col("threadId", "INTEGER"),
                col("timestamp", "TEXT"), col("isRead", "INTEGER"), col("status", "TEXT"), col("json", "TEXT")});
        // One row per message. localMsgId keys a reply still being sent and id keys a server
        // message. messageStatus, deliver and fail track the sending state.
        TABLES.put("chatDetailTable", new SqliteDbColumnInfo[]{col("id", "INTEGER"), col("localMsgId", "INTEGER"),
                col("threadId", "INTEGER"), col("channelMessageId", "INTEGER"), col("isHomeWork", "INTEGER"),
                col("childId", "TEXT"), col("timestamp", "TEXT"), col("createdById", "INTEGER"),
                col("recipientId", "INTEGER"), col("recipientFirstName", "TEXT"), col("recipientLastname", "TEXT"),
                col("msgType", "TEXT"), col("mediaUrl", "TEXT"), col("mediaPath", "TEXT"), col("isRead", "INTEGER"),
                col("messageStatus", "TEXT"), col("deliver", "INTEGER"), col("fail", "INTEGER"), col("json", "TEXT")});
        TABLES.put("notifications", new SqliteDbColumnInfo[]{col("id", "INTEGER"), col("isRead", "INTEGER"), col("json", "TEXT")});
        // day holds yyyy-MM-dd text, so BETWEEN in getTimeTable and addTimeTable compares whole
        // days.
        TABLES.put("timetable", new SqliteDbColumnInfo[]{col("childId", "INTEGER"), col("gradeId", "INTEGER"),
                col("day", "TEXT"), col("json", "TEXT")});
        // The five ids form the key that EXAM_KEY matches on. mediaPath is a column apart from
        // json, so a refresh of json leaves the local copy in place.
        TABLES.put("ExamReport", new SqliteDbColumnInfo[]{col("childId", "INTEGER"), col("academicYearId", "INTEGER"),
                col("termId", "INTEGER"), col("subTermId", "INTEGER"), col("subTermTestId", "INTEGER"),
                col("downloadedDate", "TEXT"), col("publishedDate", "TEXT"), col("mediaPath", "TEXT"), col("json", "TEXT")});
        // isPinned is the only column with a default. Rows inserted without it read as 0, and
        // getChannels turns that into not pinned.
        TABLES.put("ChennelList", new SqliteDbColumnInfo[]{col("channelId", "INTEGER"), col("name", "TEXT"),
                col("canWrite", "INTEGER"), col("type", "TEXT"), col("unreadMessagesCount", "INTEGER"),
                col("unreadNewsMessagesCount", "INTEGER"), col("unreadAlertMessagesCount", "INTEGER"),
                col("unreadHomeworkMessagesCount", "INTEGER"), col("vcURL", "TEXT"), col("wbURL", "TEXT"),
                col("vcLastNVideoUsers", "INTEGER"), new SqliteDbColumnInfo("isPinned", "INTEGER", "0"),
                col("showVcIcon", "INTEGER")});
        // No json column here: every message field has a column of its own.
        TABLES.put("ChannelMessages", new SqliteDbColumnInfo[]{col("messageId", "INTEGER"), col("channelId", "INTEGER"),
                col("createdOn", "TEXT"), col("updatedOn", "TEXT"), col("sticky", "INTEGER"),
                col("isReplyEnabled", "INTEGER"), col("replyThreadId", "INTEGER"), col("text", "TEXT"),
                col("type", "TEXT"), col("CreatedByFirstName", "TEXT"), col("CreatedByLastName", "TEXT"),
                col("channelName", "TEXT"), col("status", "TEXT"), col("subType", "TEXT"),
                col("academicYearId", "INTEGER"), col("messageReadUsersCount", "INTEGER"), col("readByMe", "INTEGER")});
        TABLES.put("ChannelAttachment", new SqliteDbColumnInfo[]{col("attachmentId", "INTEGER"), col("messageId", "INTEGER"),
                col("fileName", "TEXT"), col("mimeType", "TEXT"), col("thumbUrl", "TEXT"), col("url", "TEXT")});
        TABLES.put("TagEntries", new SqliteDbColumnInfo[]{col("tagId", "INTEGER"), col("tagName", "TEXT")});
        // Positional inserts in TagQueries depend on this column order.
        TABLES.put("NoticeTags", new SqliteDbColumnInfo[]{col("messageId", "INTEGER"), col("tagId", "INTEGER"), col("isOwned", "TEXT")});
        // Same shape as NoticeTags, keyed by attachment instead of message.
        TABLES.put("AttachmentTags", new SqliteDbColumnInfo[]{col("attachmentId", "INTEGER"), col("tagId", "INTEGER"), col("isOwned", "TEXT")});
        // Links each daycare group to each of its children. FieldEntries holds the group's field
        // values under the same daycaregroupid, and deleteDaycareGroups clears both tables
        // together.
        TABLES.put("DaycareGroups", new SqliteDbColumnInfo[]{col("daycaregroupid", "INTEGER"), col("childId", "INTEGER")});
        TABLES.put("FieldEntries", new SqliteDbColumnInfo[]{col("correlationid", "INTEGER"), col("key", "TEXT"),
                col("value", "TEXT"), col("timestamp", "TEXT"), col("headerkey", "TEXT"), col("daycaregroupid", "INTEGER"),
                col("url", "TEXT"), col("fileName", "TEXT"), col("mimeType", "TEXT"), col("thumbUrl", "TEXT")});
        TABLES.put("routes", new SqliteDbColumnInfo[]{col("id", "INTEGER"), col("name", "TEXT"), col("json", "TEXT")});
        TABLES.put("routeStops", new SqliteDbColumnInfo[]{col("id", "INTEGER"), col("name", "TEXT"), col("json", "TEXT")});
        TABLES.put("StoreCategories", new SqliteDbColumnInfo[]{col("id", "INTEGER"), col("vendorId", "INTEGER"),
                col("childId", "INTEGER"), col("json", "TEXT")});
        TABLES.put("StoreProducts", new SqliteDbColumnInfo[]{col("id", "INTEGER"), col("categoryId", "INTEGER"),
                col("childId", "INTEGER"), col("vendorId", "INTEGER"), col("isKit", "INTEGER"), col("json", "TEXT")});
        // One row per sku in a child's cart at a vendor. json repeats the whole product on each of
        // its sku rows.
        TABLES.put("StoreCart", new SqliteDbColumnInfo[]{col("childId", "INTEGER"), col("vendorId", "INTEGER"),
                col("productId", "INTEGER"), col("skuId", "INTEGER"), col("quantity", "INTEGER"), col("json", "TEXT")});
        TABLES.put("DeliverToFields", new SqliteDbColumnInfo[]{col("position", "INTEGER"), col("json", "TEXT")});
        // Written and read by MediaQueries. No json column: each field has a column of its own.
        TABLES.put("StaticMedia", new SqliteDbColumnInfo[]{col("referenceType", "TEXT"), col("url", "TEXT"),
                col("fileName", "TEXT"), col("mimeType", "TEXT"), col("thumbUrl", "TEXT"),
                col("attachmentId", "INTEGER"), col("timestamp", "TEXT")});
    }

    /**
     * One handler per user id. The id names the file and tells getUnReadMessages and
     * getAllMediaPaths which messages are the user's own.
     */
    public static class DatabaseHandler extends SQLiteOpenHelper {

        /**
         * A single Gson shared by tree and all the readers that rebuild models.
         */
        private static final Gson GSON = new Gson();

        private final long userId;

        public DatabaseHandler(Context context, long userId) {
            super(context, "SchoolDiary_" + userId + ".db", null, DATABASE_VERSION);
            this.userId = userId;
            // Write-ahead logging lets reads go on while a write transaction is open.
            setWriteAheadLoggingEnabled(true);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (Map.Entry<String, SqliteDbColumnInfo[]> table : TABLES.entrySet()) {
                // IF NOT EXISTS lets onUpgrade run this again on a file that already has some
                // tables; those tables and their rows are left as they are.
                StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table.getKey() + " (");
                SqliteDbColumnInfo[] columns = table.getValue();
                for (int i = 0; i < columns.length; i++) {
                    if (i > 0) sql.append(", ");
                    sql.append(columns[i].getName()).append(' ').append(columns[i].getType());
                    // Example: DeliverToFields becomes "(position INTEGER, json TEXT)", and
                    // isPinned becomes "isPinned INTEGER DEFAULT 0".
                    if (columns[i].getDefault() != null) sql.append(" DEFAULT ").append(columns[i].getDefault());
                }
                db.execSQL(sql.append(')').toString());
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Tables are created first, so missing tables exist before addColumn looks at columns.
            // oldVersion and newVersion are not read, so every upgrade runs the same two steps.
            onCreate(db);
            for (Map.Entry<String, SqliteDbColumnInfo[]> table : TABLES.entrySet()) {
                SqliteDbExtensionsKt.addColumn(db, table.getKey(), table.getValue());
            }
        }

        // ---------------------------------------------------------------- JSON helpers

        private static JsonObject tree(Object o) {
            // Gson turns the model into a JsonObject. null, or anything that does not serialise to
            // an object, gives an empty object, and num and str then return 0 and null.
            JsonElement e = o == null ? null : GSON.toJsonTree(o);
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        private static JsonObject parse(String json) {
            // A NULL column gives an empty object, and so does JSON that is not an object, such as
            // an array. Text that is not JSON at all still throws from JsonParser.
            if (json == null) return new JsonObject();
            JsonElement e = JsonParser.parseString(json);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        }

        private static JsonObject obj(JsonObject o, String key) {
            JsonElement e = o.get(key);
            // Returns null when the key is missing or not an object; num and str accept that null
            // and return 0 and null.
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
        }

        private static JsonObject firstOf(JsonObject o, String arrayKey) {
            JsonElement e = o.get(arrayKey);
            // Only the first element is examined. A missing, empty or non-array value gives null,
            // as does a first element that is not an object.
            if (e == null || !e.isJsonArray() || e.getAsJsonArray().size() == 0) return null;
            JsonElement first = e.getAsJsonArray().get(0);
            return first.isJsonObject() ? first.getAsJsonObject() : null;
        }

        private static long num(JsonObject o, String key) {
            JsonElement e = o == null ? null : o.get(key);
            // A missing key, JSON null or an object or array counts as 0, so a model without an id
            // is stored under id 0.
            if (e == null || !e.isJsonPrimitive()) return 0;
            try {
                return e.getAsLong();
            } catch (NumberFormatException ex) {
                // A string that is not a whole number, such as "abc" or "1.5", also gives 0
                // instead of throwing.
                return 0;
            }
        }

        private static String str(JsonObject o, String key) {
            JsonElement e = o == null ? null : o.get(key);
            // Numbers and booleans come back as their text, so an id of 5 reads as "5".
            return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
        }

        private static boolean bool(JsonObject o, String key) {
            JsonElement e = o == null ? null : o.get(key);
            // Only a real JSON boolean true counts. The string "true" and the number 1 both read
            // as false.
            return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() && e.getAsBoolean();
        }

        private static String[] args(Object... values) {
            String[] a = new String[values.length];
            // Every value becomes text. SQLite converts a text argument compared with an INTEGER
            // column to a number, so "5" still matches id 5. null becomes the text "null".
            for (int i = 0; i < values.length; i++) a[i] = String.valueOf(values[i]);
            return a;
        }

        private static String json(Cursor c) {
            // Throws if the cursor lacks a json column, so callers either query all columns or
            // name json.
            return c.getString(c.getColumnIndex("json"));
        }

        private static void upsert(SQLiteDatabase db, String table, ContentValues values, String where, String... whereArgs) {
            // Every row matching the where clause is overwritten. A row is inserted only when none
            // matched, so repeated writes for the same key never add a second row.
            if (db.update(table, values, where, whereArgs) == 0) db.insert(table, null, values);
        }

        // ---------------------------------------------------------------- children

        /**
         * Dates with "-" are read from their first ten characters (yyyy-MM-dd, UTC); digits are
         * taken as epoch milliseconds, as ChildActivity reads them back.
         */
        private static Long dobMillis(String dateOfBirth) {
            // Null or empty gives null, which putChild stores as a NULL dob.
            if (dateOfBirth == null || dateOfBirth.length() == 0) return null;
            try {
                // Text without a dash must be all digits. For example "123456" is read as 123456
                // milliseconds.
                if (!dateOfBirth.contains("-")) return Long.parseLong(dateOfBirth);
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                // Only the first ten characters are parsed, so a value of the form
                // yyyy-MM-ddTHH:mm:ssZ becomes midnight UTC of that day.
                return format.parse(dateOfBirth.substring(0, Math.min(10, dateOfBirth.length()))).getTime();
            } catch (NumberFormatException | ParseException e) {
                // Text that cannot be parsed gives null, and the child is still written.
                return null;
            }
        }

        /**
         * Inserts or replaces one child. A null parentId keeps the parent already stored.
         */
        private static void putChild(SQLiteDatabase db, Child child, Long parentId) {
            JsonObject o = tree(child);
            ContentValues values = new ContentValues();
            // The id comes from the JSON tree, so a child serialised without an id is stored as 0.
            values.put("id", num(o, "id"));
            JsonObject grade = obj(o, "grade");
            // Without a grade object gradeId is left out, and the update branch of upsert keeps
            // the stored gradeId.
            if (grade != null) values.put("gradeId", num(grade, "id"));
            String firstName = str(o, "firstName");
            String lastName = str(o, "lastName");
            String fullName = str(o, "fullName");
            // When fullName is missing it is built from the parts and trimmed. Only a first name
            // gives that name alone, and no names at all give an empty string.
            if (fullName == null) fullName = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
            values.put("firstname", firstName);
            values.put("lasttname", lastName);
            values.put("fullname", fullName);
            values.put("dob", dobMillis(str(o, "dateOfBirth")));
            values.put("json", o.toString());
            // Left out when null, so an update keeps the stored parentId and an insert leaves the
            // column NULL.
            if (parentId != null) values.put("parentId", parentId);
            // Keyed on the id column, so every stored row with that id is overwritten.
            upsert(db, "children", values, "id = ?", args(num(o, "id")));
        }

        private static Child readChild(Cursor c) {
            JsonObject o = parse(json(c));
            // The fullname column is used only when the JSON lacks fullName; otherwise the JSON
            // value wins.
            if (!o.has("fullName")) o.addProperty("fullName", c.getString(c.getColumnIndex("fullname")));
            return GSON.fromJson(o, Child.class);
        }

        private ArrayList<Child> queryChildren(String where, String... whereArgs) {
            ArrayList<Child> children = new ArrayList<>();
            // Sorted by first then last name, ignoring case. Every caller below shares this order,
            // and the cursor is always closed.
            Cursor c = getReadableDatabase().query("children", null, where, whereArgs, null, null, "firstname COLLATE NOCASE, lasttname COLLATE NOCASE");
            try {
                while (c.moveToNext()) children.add(readChild(c));
            } finally {
                c.close();
            }
            return children;
        }

        public ArrayList<Child> getChildrenByParent(long parentId) {
            // args turns the long into the text argument the query needs.
            return queryChildren("parentId = ?", args(parentId));
        }

        public ArrayList<Child> getAllChildren() {
            return queryChildren(null);
        }

        public ArrayList<Child> getChildren(String gradeId) {
            return queryChildren("gradeId = ?", gradeId);
        }

        public Child getChildByID(long id) {
            ArrayList<Child> children = queryChildren("id = ?", args(id));
            // Returns null when the id is unknown. If several rows share the id, the first in name
            // order is returned.
            return children.isEmpty() ? null : children.get(0);
        }

        /**
         * Refreshes children already stored (routes, grade, ...); unknown ids are not added.
         */
        public void updateChildren(List<Child> children) {
            if (children == null) return;
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                for (Child child : children) {
                    // Ids not stored yet are skipped by the getChildByID check. parentId is passed
                    // as null, so the parent link each child already has stays.
                    if (child != null && getChildByID(child.getId()) != null) putChild(db, child, null);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        /**
         * Unlike updateChildren, every child is written, including new ones. New children get no
         * parent link, and existing children keep theirs.
         */
        public void updateChildrenAdmin(List<Child> children) {
            if (children == null) return;
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                for (Child child : children) {
                    if (child != null) putChild(db, child, null);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        /**
         * The list is the parent's whole set of children: children no longer listed lose the link
         * to this parent.
         */
        public void addChildrenFromChildResponse(long parentId, List<Child> children) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues unlink = new ContentValues();
                unlink.putNull("parentId");
                // Unlinking first and relinking in putChild drops children missing from the list.
                // A parent who had children 1, 2 and 3 and now lists 1 and 3 ends with child 2's
                // parentId NULL, while child 2's row stays.
                db.update("children", unlink, "parentId = ?", args(parentId));
                // A null list only unlinks, which leaves the parent with no children.
                if (children != null) {
                    for (Child child : children) {
                        if (child != null) putChild(db, child, parentId);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        public void addDayCareChildren(List<Child> children) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                // The daycare list is replaced as a whole. Children dropped from it stay in the
                // children table.
                db.delete("DaycareChildren", null, null);
                if (children != null) {
                    for (Child child : children) {
                        if (child == null) continue;
                        putChild(db, child, null);
                        ContentValues values = new ContentValues();
                        // One row per listed child, with no check for repeats, so a child listed
                        // twice appears twice here.
                        values.put("id", child.getId());
                        db.insert("DaycareChildren", null, values);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        // ---------------------------------------------------------------- grades, tags, contacts

        /**
         * replaceAll drops the stored grades first; otherwise grades are added or updated by id.
         * Null entries (children without a grade) are skipped.
         */
        public void addAllGrades(List<Grade> grades, boolean replaceAll) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                if (replaceAll) db.delete("grades", null, null);
                if (grades != null) {
                    for (Grade grade : grades) {
                        if (grade == null) continue;
                        JsonObject o = tree(grade);
                        ContentValues values = new ContentValues();
                        values.put("id", num(o, "id"));
                        values.put("name", str(o, "name"));
                        values.put("json", o.toString());
                        upsert(db, "grades", values, "id = ?", args(num(o, "id")));
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        public ArrayList<Grade> getAllGrades() {
            ArrayList<Grade> grades = new ArrayList<>();
            // Sorted by name ignoring case, with id deciding the order among equal names.
            Cursor c = getReadableDatabase().query("grades", null, null, null, null, null, "name COLLATE NOCASE, id");
            try {
                while (c.moveToNext()) grades.add(GSON.fromJson(json(c), Grade.class));
            } finally {
                c.close();
            }
            return grades;
        }

        public void addTags(List<Tag> tags, boolean replaceAll) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                if (replaceAll) db.delete("tags", null, null);
                if (tags != null) {
                    for (Tag tag : tags) {
                        if (tag == null) continue;
                        JsonObject o = tree(tag);
                        ContentValues values = new ContentValues();
                        // Tag ids are stored as text, so the key uses str, not num; a numeric id 7
                        // becomes "7".
                        values.put("id", str(o, "id"));
                        values.put("name", str(o, "name"));
                        values.put("json", o.toString());
                        upsert(db, "tags", values, "id = ?", String.valueOf(str(o, "id")));
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        public Tag getTagByID(String id) {
            Cursor c = getReadableDatabase().query("tags", null, "id = ?", new String[]{id}, null, null, null);
            try {
                // Only the first matching row is read; with no match the result is null.
                return c.moveToFirst() ? GSON.fromJson(json(c), Tag.class) : null;
            } finally {
                c.close();
            }
        }

        /**
         * Shared by both contact getters. Returns null when no row has the id, and the raw object
         * otherwise, so callers can adjust it before Gson builds the contact.
         */
        private JsonObject contactJson(String id) {
            Cursor c = getReadableDatabase().query("contacts", null, "id = ?", new String[]{id}, null, null, null);
            try {
                return c.moveToFirst() ? parse(json(c)) : null;
            } finally {
                c.close();
            }
        }

        public MyContact getContact(String id) {
            JsonObject o = contactJson(id);
            return o == null ? null : GSON.fromJson(o, MyContact.class);
        }

        /**
         * As getContact, but the children list is never null.
         */
        public MyContact getContactWithChildDetail(String id) {
            JsonObject o = contactJson(id);
            if (o == null) return null;
            // A missing or non-array children value, JSON null included, becomes an empty array
            // before Gson builds the contact.
            if (!(o.get("children") instanceof JsonArray)) o.add("children", new JsonArray());
            return GSON.fromJson(o, MyContact.class);
        }

        public int getAllContactCount() {
            Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM contacts", null);
            try {
                return c.moveToFirst() ? c.getInt(0) : 0;
            } finally {
                c.close();
            }
        }

        // ---------------------------------------------------------------- wall and chat

        /**
         * A wall item is one message of a thread; as a chat row it takes the thread-message names
         * (localId -> localMsgId, delivered -> deliver, read -> isRead).
         */
        private static JsonObject wallToChat(JsonObject w, boolean sending) {
            JsonObject r = new JsonObject();
            // Only these keys are copied, so other wall fields never enter the chat row's json.
            for (String key : new String[]{"id", "threadId", "threadStatus", "text", "messageType", "mediaPath", "timestamp", "createdBy"}) {
                if (w.has(key)) r.add(key, w.get(key));
            }
            // localId is read as text and parsed. A value that is not a whole number is left out,
            // and num later reads localMsgId as 0.
            if (str(w, "localId") != null) {
                try {
                    r.addProperty("localMsgId", Long.parseLong(str(w, "localId")));
                } catch (NumberFormatException ignored) {
                }
            }
            JsonObject firstMedia = firstOf(w, "mediaKeys");
            // An explicit mediaPath wins; otherwise the path of the first mediaKeys entry is used,
            // if it has one.
            if (str(r, "mediaPath") == null && firstMedia != null && str(firstMedia, "path") != null) {
                r.addProperty("mediaPath", str(firstMedia, "path"));
            }
            // These are always written, as false when the wall item lacks them. That keeps the
            // output stable for the equality check in addChatFromNewerThanAndPush.
            r.addProperty("deliver", bool(w, "delivered"));
            r.addProperty("isRead", bool(w, "read"));
            // A row written while sending gets "2" and every other write gets "0".
            // updateMessageId, updateMessageAsFail and updateMessageAndThreadId set it back to
            // "0".
            r.addProperty("messageStatus", sending ? "2" : "0");
            return r;
        }

        /**
         * Writes one chat row from a chat-shaped object. recipient, mediaUrl, mediaPath,
         * channelMessageId and isHomeWork are written only when given, so an update keeps their
         * stored values otherwise.
         */
        private static void putChatRow(SQLiteDatabase db, JsonObject r, JsonObject recipient, String mediaUrl,
                                       Long channelMessageId, Boolean isHomeWork, boolean keyIsLocal) {
            ContentValues values = new ContentValues();
            values.put("id", num(r, "id"));
            values.put("localMsgId", num(r, "localMsgId"));
            values.put("threadId", num(r, "threadId"));
            values.put("timestamp", str(r, "timestamp"));
            // A message without createdBy has obj return null, and createdById is stored as 0.
            values.put("createdById", num(obj(r, "createdBy"), "id"));
            if (recipient != null) {
                values.put("recipientId", num(recipient, "id"));
                values.put("recipientFirstName", str(recipient, "firstName"));
                values.put("recipientLastname", str(recipient, "lastName"));
            }
            values.put("msgType", str(r, "messageType"));
            if (mediaUrl != null) values.put("mediaUrl", mediaUrl);
            if (str(r, "mediaPath") != null) values.put("mediaPath", str(r, "mediaPath"));
            values.put("isRead", bool(r, "isRead") ? 1 : 0);
            // A missing status is stored as "0".
            values.put("messageStatus", str(r, "messageStatus") == null ? "0" : str(r, "messageStatus"));
            values.put("deliver", bool(r, "deliver") ? 1 : 0);
            values.put("fail", bool(r, "fail") ? 1 : 0);
            if (channelMessageId != null) values.put("channelMessageId", channelMessageId);
            if (isHomeWork != null) values.put("isHomeWork", isHomeWork ? 1 : 0);
            values.put("json", r.toString());
            // Local rows have no server id yet, so they are matched on localMsgId; all other rows
            // are matched on id.
            if (keyIsLocal) {
                upsert(db, "chatDetailTable", values, "localMsgId = ?", args(num(r, "localMsgId")));
            } else {
                upsert(db, "chatDetailTable", values, "id = ?", args(num(r, "id")));
            }
        }

        private static WallResponse readChat(Cursor c) {
            JsonObject o = parse(json(c));
            // Column values overwrite the same keys in json. Changes made only to columns, for
            // example by updateMessageId or updateReadStatus, therefore show in the returned
            // message.
            o.addProperty("id", c.getLong(c.getColumnIndex("id")));
            o.addProperty("localMsgId", c.getLong(c.getColumnIndex("localMsgId")));
            o.addProperty("threadId", c.getLong(c.getColumnIndex("threadId")));
            o.addProperty("isRead", c.getInt(c.getColumnIndex("isRead")) == 1);
            o.addProperty("deliver", c.getInt(c.getColumnIndex("deliver")) == 1);
            o.addProperty("fail", c.getInt(c.getColumnIndex("fail")) == 1);
            o.addProperty("messageStatus", c.getString(c.getColumnIndex("messageStatus")));
            String mediaPath = c.getString(c.getColumnIndex("mediaPath"));
            // mediaPath and msgType replace the JSON values only when their column is not NULL.
            if (mediaPath != null) o.addProperty("mediaPath", mediaPath);
            String type = c.getString(c.getColumnIndex("msgType"));
            if (type != null) o.addProperty("messageType", type);
            return GSON.fromJson(o, WallResponse.class);
        }

        /**
         * Stores the wall item as its thread's head and as a chat row. An existing head is
         * replaced only when replaceHead is set and the item is not older than it.
         */
        private static void putWall(SQLiteDatabase db, Wall wall, boolean replaceHead, boolean sending) {
            JsonObject w = tree(wall);
            long threadId = num(w, "threadId");
            String timestamp = str(w, "timestamp");
            ContentValues values = new ContentValues();
            values.put("id", num(w, "id"));
            values.put("threadId", threadId);
            values.put("timestamp", timestamp);
            values.put("isRead", bool(w, "read") ? 1 : 0);
            values.put("status", str(w, "status"));
            values.put("json", w.toString());
            // A thread has at most one head. The first item of a thread inserts it, and later
            // items can only update it.
            Cursor c = db.query("wall", new String[]{"timestamp"}, "threadId = ?", args(threadId), null, null, null);
            try {
                // Timestamps are compared as text. The stored head is replaced only with
                // replaceHead set and when the new timestamp sorts at or after the stored one, or
                // when either is missing.
                if (!c.moveToFirst()) {
                    db.insert("wall", null, values);
                } else if (replaceHead && (c.getString(0) == null || timestamp == null || timestamp.compareTo(c.getString(0)) >= 0)) {
                    db.update("wall", values, "threadId = ?", args(threadId));
                }
            } finally {
                c.close();
            }
            // The chat row is written whether the head changed or not. It takes the first
            // recipient and the key of the first mediaKeys entry as mediaUrl, and while sending it
            // is keyed by localMsgId.
            JsonObject firstMedia = firstOf(w, "mediaKeys");
            putChatRow(db, wallToChat(w, sending), firstOf(w, "recipients"),
                    firstMedia == null ? null : str(firstMedia, "key"), null, null, sending);
        }

        /**
         * Points the thread's head at its latest chat row, or drops the head when the thread has
         * no rows left.
         */
        private static void refreshWallHead(SQLiteDatabase db, long threadId) {
            // Picks the latest row by timestamp text; for equal timestamps the row inserted last
            // wins.
            Cursor c = db.query("chatDetailTable", null, "threadId = ?", args(threadId), null, null, "timestamp DESC, rowid DESC", "1");
            Cursor head = db.query("wall", null, "threadId = ?", args(threadId), null, null, null);
            try {
                if (!c.moveToFirst()) {
                    // With no messages left, the head row is removed as well.
                    db.delete("wall", "threadId = ?", args(threadId));
                } else if (head.moveToFirst()) {
                    // Without an existing head nothing is created; this only refreshes a head that
                    // is there.
                    WallResponse last = readChat(c);
                    JsonObject r = tree(last);
                    JsonObject w = parse(json(head));
                    // Keys that the latest message lacks are removed from the head. A media
                    // message that follows a text one therefore leaves no stale text on the head.
                    for (String key : new String[]{"id", "text", "messageType", "mediaPath", "timestamp"}) {
                        if (r.has(key)) w.add(key, r.get(key));
                        else w.remove(key);
                    }
                    // The wall json calls the flag read and the chat row calls it isRead; this
                    // line maps one to the other.
                    w.addProperty("read", bool(r, "isRead"));
                    ContentValues values = new ContentValues();
                    values.put("id", num(r, "id"));
                    values.put("timestamp", str(r, "timestamp"));
                    values.put("isRead", bool(r, "isRead") ? 1 : 0);
                    values.put("json", w.toString());
                    db.update("wall", values, "threadId = ?", args(threadId));
                }
            } finally {
                c.close();
                head.close();
            }
        }

        public void addWallItems(List<Wall> wallItems, boolean replaceHead) {
            if (wallItems == null) return;
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                for (Wall wall : wallItems) {
                    // sending is false, so each chat row is keyed by server id and stored with
                    // status "0".
                    if (wall != null) putWall(db, wall, replaceHead, false);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        /**
         * Removes the message; the thread's head moves to its latest remaining message, or goes
         * with the last one.
         */
        public void deleteWallItem(Wall wall) {
            JsonObject w = tree(wall);
            SQLiteDatabase db = getWritableDatabase();
            // The delete and the head refresh are two separate writes, not one transaction.
            db.delete("chatDetailTable", "id = ?", args(num(w, "id")));
            // Runs after the delete, so the new head is chosen from the remaining messages.
            refreshWallHead(db, num(w, "threadId"));
        }

        /**
         * Returns true when the message was not stored yet or differs from the stored copy.
         */
        public boolean addChatFromNewerThanAndPush(Wall wall) {
            JsonObject w = tree(wall);
            SQLiteDatabase db = getWritableDatabase();
            String stored = null;
            Cursor c = db.query("chatDetailTable", new String[]{"json"}, "id = ?", args(num(w, "id")), null, null, null);
            try {
                if (c.moveToFirst()) stored = c.getString(0);
            } finally {
                c.close();
            }
            // Only the stored json is compared with what would be written now; if they are equal
            // nothing is written and false is returned. Changes held only in columns, such as
            // isRead from updateReadStatus, are not part of that json and count as no difference.
            if (stored != null && parse(stored).equals(wallToChat(w, false))) return false;
            // A new or changed message also becomes the thread's head, unless the stored head has
            // a later timestamp.
            putWall(db, wall, true, false);
            return true;
        }

        public Wall getWallItemByThreadId(String threadId) {
            Cursor c = getReadableDatabase().query("wall", null, "threadId = ?", new String[]{threadId}, null, null, null);
            try {
                return c.moveToFirst() ? wallAt(c) : null;
            } finally {
                c.close();
            }
        }

        /** The head message of every thread, newest first. */
        public ArrayList<Wall> getAllWallItems() {
            ArrayList<Wall> walls = new ArrayList<>();
            Cursor c = getReadableDatabase().query("wall", null, null, null, null, null, "timestamp DESC");
            try {
                while (c.moveToNext()) walls.add(wallAt(c));
            } finally {
                c.close();
            }
            return walls;
        }

        private Wall wallAt(Cursor c) {
            JsonObject o = parse(json(c));
            // Columns overwrite id, threadId and read in the json, so updates made only to columns
            // show in the returned Wall.
            o.addProperty("id", c.getLong(c.getColumnIndex("id")));
            o.addProperty("threadId", c.getLong(c.getColumnIndex("threadId")));
            o.addProperty("read", c.getInt(c.getColumnIndex("isRead")) == 1);
            return GSON.fromJson(o, Wall.class);
        }

        /**
         * Stores the first message of a new thread; sending marks its chat row as still sending.
         */
        public void addChatMessagesInDB(Wall wall, boolean sending) {
            // replaceHead is true, so the message becomes the head unless the stored head is
            // newer. With sending set, the chat row is keyed by localMsgId.
            putWall(getWritableDatabase(), wall, true, sending);
        }

        public void addChatDetailsToDB(List<WallResponse> messages, long channelMessageId, boolean isHomeWork) {
            if (messages == null) return;
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                for (WallResponse message : messages) {
                    // Rows are keyed by server id. Unlike the single-message overload, the wall
                    // head is not touched.
                    if (message != null) putChatRow(db, tree(message), null, null, channelMessageId, isHomeWork, false);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        /**
         * Stores a reply; a local one is keyed by its local id until updateMessageId gives it the
         * server's id. The thread's head moves to it.
         */
        public void addChatDetailsToDB(WallResponse message, boolean isLocal, MyContact contact, long channelMessageId, boolean isHomeWork) {
            JsonObject r = tree(message);
            // A reply written on this device is stored as already read.
            if (isLocal) r.addProperty("isRead", true);
            SQLiteDatabase db = getWritableDatabase();
            putChatRow(db, r, contact == null ? null : tree(contact), null, channelMessageId, isHomeWork, isLocal);
            // Runs after the write, so the new reply can become the head. It only updates a head
            // that already exists.
            refreshWallHead(db, num(r, "threadId"));
        }

        public ArrayList<WallResponse> getAllChatDetails(long threadId) {
            ArrayList<WallResponse> list = new ArrayList<>();
            // Oldest first by timestamp text; insertion order breaks ties.
            Cursor c = getReadableDatabase().query("chatDetailTable", null, "threadId = ?", args(threadId), null, null, "timestamp, rowid");
            try {
                while (c.moveToNext()) list.add(readChat(c));
            } finally {
                c.close();
            }
            return list;
        }

        public WallResponse getLastChatDetailItem(long messageId, boolean isLocal) {
            // isLocal chooses whether messageId is matched against localMsgId or the server id.
            // When several rows match, the one inserted last is returned.
            Cursor c = getReadableDatabase().query("chatDetailTable", null, isLocal ? "localMsgId = ?" : "id = ?",
                    args(messageId), null, null, "rowid DESC", "1");
            try {
                return c.moveToFirst() ? readChat(c) : null;
            } finally {
                c.close();
            }
        }

        public void updateReadStatus(String messageId) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("isRead", 1);
            // The id is marked read both on its chat row and on a head whose id column holds it;
            // either update may change no row.
            db.update("chatDetailTable", values, "id = ?", new String[]{messageId});
            db.update("wall", values, "id = ?", new String[]{messageId});
        }

        public void updateMessageId(long messageId, long localMsgId, boolean isDelivered, long channelMessageId) {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id", messageId);
            values.put("deliver", isDelivered ? 1 : 0);
            values.put("messageStatus", "0");
            values.put("fail", 0);
            // Only id and the sending columns change. The row keeps its localMsgId, and readChat
            // reports the new id from the column.
            db.update("chatDetailTable", values, "localMsgId = ?", args(localMsgId));
            ContentValues head = new ContentValues();
            head.put("id", messageId);
            // A head written while sending is found by an id equal to the local id. Only its id
            // column changes, and wallAt reads the id from there.
            db.update("wall", head, "id = ?", args(localMsgId));
        }

        public void updateMessageAsFail(String localMsgId, long channelMessageId, boolean isHomeWork) {
            ContentValues values = new ContentValues();
            values.put("messageStatus", "0");
            // Matched by localMsgId. The row stays, with its sending status cleared and fail set
            // to 1.
            values.put("fail", 1);
            getWritableDatabase().update("chatDetailTable", values, "localMsgId = ?", new String[]{localMsgId});
        }

        /**
         * The local thread (thread id = local id) becomes one thread per server response, with
         * the server's thread and message ids.
         */
        public void updateMessageAndThreadId(List<MessageResponse> responses, String localMsgId, String messageType,
                                             String childId, boolean isHomeWork, long channelMessageId) {
            // Without responses nothing changes, and the local thread and its message stay as they
            // are.
            if (responses == null || responses.isEmpty()) return;
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues wallRow = new ContentValues();
                ContentValues chatRow = new ContentValues();
                // The local thread's head is found by threadId equal to the local id, and its
                // message by localMsgId.
                Cursor w = db.query("wall", null, "threadId = ?", new String[]{localMsgId}, null, null, null);
                Cursor c = db.query("chatDetailTable", null, "localMsgId = ?", new String[]{localMsgId}, null, null, null);
                try {
                    // Both rows are copied before the deletes below; only the first match of each
                    // is kept.
                    if (w.moveToFirst()) DatabaseUtils.cursorRowToContentValues(w, wallRow);
                    if (c.moveToFirst()) DatabaseUtils.cursorRowToContentValues(c, chatRow);
                } finally {
                    w.close();
                    c.close();
                }
                // After these deletes the copies are the only source of the data. Because of the
                // transaction, a failure brings the local rows back.
                db.delete("wall", "threadId = ?", new String[]{localMsgId});
                db.delete("chatDetailTable", "localMsgId = ?", new String[]{localMsgId});
                // Each response gets a thread of its own. For example, responses with threads 10
                // and 11 turn one local head and chat row into two heads and two chat rows, each
                // with its server message id.
                for (MessageResponse response : responses) {
                    JsonObject m = tree(response);
                    long threadId = num(m, "threadId");
                    long messageId = num(m, "messageId");
                    // An empty wallRow means no local head existed, and then no head is inserted
                    // for any response.
                    if (wallRow.size() > 0) {
                        JsonObject wj = parse(wallRow.getAsString("json"));
                        wj.addProperty("threadId", threadId);
                        wj.addProperty("id", messageId);
                        // The copied head is marked as delivered in its json.
                        wj.addProperty("delivered", true);
                        ContentValues values = new ContentValues(wallRow);
                        values.put("threadId", threadId);
                        values.put("id", messageId);
                        values.put("json", wj.toString());
                        db.insert("wall", null, values);
                    }
                    if (chatRow.size() > 0) {
                        JsonObject cj = parse(chatRow.getAsString("json"));
                        cj.addProperty("threadId", threadId);
                        cj.addProperty("id", messageId);
                        // The copy keeps localMsgId and every other column, so a lookup by local
                        // id still finds the last copy inserted.
                        ContentValues values = new ContentValues(chatRow);
                        values.put("threadId", threadId);
                        values.put("id", messageId);
                        values.put("deliver", 1);
                        values.put("messageStatus", "0");
                        if (messageType != null) values.put("msgType", messageType);
                        values.put("childId", childId);
                        values.put("channelMessageId", channelMessageId);
                        values.put("isHomeWork", isHomeWork ? 1 : 0);
                        values.put("json", cj.toString());
                        db.insert("chatDetailTable", null, values);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        public int getUnReadMessages() {
            // Counts unread rows in all threads, leaving out those whose createdById is this
            // handler's user.
            Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM chatDetailTable WHERE isRead = 0 AND createdById != ?", args(userId));
            try {
                return c.moveToFirst() ? c.getInt(0) : 0;
            } finally {
                c.close();
            }
        }

        // ---------------------------------------------------------------- channels

        public ArrayList<Channel> getChannels() {
            ArrayList<Channel> channels = new ArrayList<>();
            // No order is given, so channels come back in the table's own order.
            Cursor c = getReadableDatabase().query("ChennelList", null, null, null, null, null, null);
            try {
                while (c.moveToNext()) {
                    Channel channel = new Channel();
                    channel.setChannelId(c.getLong(c.getColumnIndex("channelId")));
                    channel.setName(c.getString(c.getColumnIndex("name")));
                    channel.setCanWrite(c.getInt(c.getColumnIndex("canWrite")) == 1);
                    channel.setType(c.getString(c.getColumnIndex("type")));
                    channel.setUnreadMessagesCount(c.getInt(c.getColumnIndex("unreadMessagesCount")));
                    channel.setUnreadNewsMessagesCount(c.getInt(c.getColumnIndex("unreadNewsMessagesCount")));
                    channel.setUnreadAlertMessagesCount(c.getInt(c.getColumnIndex("unreadAlertMessagesCount")));
                    channel.setUnreadHomeworkMessagesCount(c.getInt(c.getColumnIndex("unreadHomeworkMessagesCount")));
                    channel.setVcUrl(c.getString(c.getColumnIndex("vcURL")));
                    channel.setWbUrl(c.getString(c.getColumnIndex("wbURL")));
                    channel.setVcLastNVideoUsers(c.getInt(c.getColumnIndex("vcLastNVideoUsers")));
                    // Flags read as true only when the column holds 1; any other value, NULL
                    // included, is false.
                    channel.setPinned(c.getInt(c.getColumnIndex("isPinned")) == 1);
                    channel.setEnableVC(c.getInt(c.getColumnIndex("showVcIcon")) == 1);
                    channels.add(channel);
                }
            } finally {
                c.close();
            }
            return channels;
        }

        /**
         * Saves the attachments' file names, which hold the local path once downloaded.
         */
        public void updateAttachMent(ChannelMessage channelMessage) {
            // The message goes through Gson so its attachments can be read as JSON objects. A
            // message without an attachments array changes nothing.
            JsonElement attachments = tree(channelMessage).get("attachments");
            if (attachments == null || !attachments.isJsonArray()) return;
            SQLiteDatabase db = getWritableDatabase();
            for (JsonElement e : attachments.getAsJsonArray()) {
                if (!e.isJsonObject()) continue;
                ContentValues values = new ContentValues();
                values.put("fileName", str(e.getAsJsonObject(), "fileName"));
                // Only fileName changes, matched by attachmentId. An attachment not stored yet is
                // not added.
                db.update("ChannelAttachment", values, "attachmentId = ?", args(num(e.getAsJsonObject(), "attachmentId")));
            }
        }

        // ---------------------------------------------------------------- notifications

        /**
         * New notifications are stored as read or unread by markRead; ones already stored keep
         * being read once read. Returns false when the write failed.
         */
        public boolean addAndUpdateNotification(List<Notifications> notifications, boolean markRead) {
            if (notifications == null) return false;
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                for (Notifications notification : notifications) {
                    if (notification == null) continue;
                    JsonObject o = tree(notification);
                    long id = num(o, "id");
                    ContentValues values = new ContentValues();
                    values.put("id", id);
                    values.put("json", o.toString());
                    // The update writes id and json. Zero rows updated means the notification is
                    // new, and it is inserted with isRead taken from markRead.
                    if (db.update("notifications", values, "id = ?", args(id)) == 0) {
                        values.put("isRead", markRead ? 1 : 0);
                        db.insert("notifications", null, values);
                    } else if (markRead) {
                        // With markRead set, a stored notification is marked read. With markRead
                        // false, a stored unread one stays unread.
                        ContentValues read = new ContentValues();
                        read.put("isRead", 1);
                        db.update("notifications", read, "id = ?", args(id));
                    }
                }
                db.setTransactionSuccessful();
                return true;
            } catch (RuntimeException e) {
                // Any runtime failure skips setTransactionSuccessful, so the whole list is rolled
                // back and the caller gets false.
                e.printStackTrace();
                return false;
            } finally {
                db.endTransaction();
            }
        }

        /**
         * A page of 100, newest first.
         */
        public ArrayList<Notifications> getAllNotification(int offset) {
            ArrayList<Notifications> list = new ArrayList<>();
            // Highest id counts as newest. offset counts rows, so the second page is offset 100.
            Cursor c = getReadableDatabase().rawQuery("SELECT json FROM notifications ORDER BY id DESC LIMIT 100 OFFSET ?", args(offset));
            try {
                while (c.moveToNext()) list.add(GSON.fromJson(c.getString(0), Notifications.class));
            } finally {
                c.close();
            }
            return list;
        }

        /**
         * Marks every notification as read.
         */
        public void updateNotification() {
            ContentValues values = new ContentValues();
            values.put("isRead", 1);
            getWritableDatabase().update("notifications", values, "isRead = 0", null);
        }

        public int getNotificationCount() {
            Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM notifications WHERE isRead = 0", null);
            try {
                return c.moveToFirst() ? c.getInt(0) : 0;
            } finally {
                c.close();
            }
        }

        // ---------------------------------------------------------------- time table

        private static String day(Date date) {
            // Formatted in the device's default time zone, unlike dobMillis, which uses UTC.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
        }

        private static String day(String serverDate) {
            // Keeps the first ten characters of a server date, its yyyy-MM-dd part. null and
            // shorter strings pass through unchanged.
            return serverDate == null || serverDate.length() < 10 ? serverDate : serverDate.substring(0, 10);
        }

        public ArrayList<TimeTable> getTimeTable(long childId, long gradeId, Date startDate, Date endDate) {
            ArrayList<TimeTable> list = new ArrayList<>();
            // BETWEEN includes both end days, and yyyy-MM-dd text sorts in the same order as the
            // dates.
            Cursor c = getReadableDatabase().query("timetable", null, "childId = ? AND gradeId = ? AND day BETWEEN ? AND ?",
                    args(childId, gradeId, day(startDate), day(endDate)), null, null, "day");
            try {
                while (c.moveToNext()) list.add(GSON.fromJson(json(c), TimeTable.class));
            } finally {
                c.close();
            }
            return list;
        }

        /**
         * Replaces the stored days of that week for the child and grade.
         */
        public void addTimeTable(List<TimeTable> timeTables, long childId, long gradeId, Date startDate, Date endDate) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                // Clearing the range first removes days the server no longer returns. The delete
                // and the inserts commit together.
                db.delete("timetable", "childId = ? AND gradeId = ? AND day BETWEEN ? AND ?",
                        args(childId, gradeId, day(startDate), day(endDate)));
                if (timeTables != null) {
                    for (TimeTable timeTable : timeTables) {
                        if (timeTable == null) continue;
                        JsonObject o = tree(timeTable);
                        ContentValues values = new ContentValues();
                        values.put("childId", childId);
                        values.put("gradeId", gradeId);
                        // Each row's day comes from its own date, not from the range, so a later
                        // delete reaches only rows whose date falls inside that call's range.
                        values.put("day", day(str(o, "date")));
                        values.put("json", o.toString());
                        db.insert("timetable", null, values);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        public boolean isDateExist(String date) {
            // Searches every child and grade; the argument is cut to its day part first.
            Cursor c = getReadableDatabase().query("timetable", new String[]{"day"}, "day = ?", new String[]{day(date)}, null, null, null, "1");
            try {
                return c.moveToFirst();
            } finally {
                c.close();
            }
        }

        // ---------------------------------------------------------------- exam reports

        private static final String EXAM_KEY = "childId = ? AND academicYearId = ? AND termId = ? AND subTermId = ? AND subTermTestId = ?";

        private static String[] examKey(JsonObject o) {
            // Values follow the order of EXAM_KEY's placeholders and come from the JSON, which is
            // why addExamReport puts childId into the JSON first.
            return args(num(o, "childId"), num(o, "academicYearId"), num(o, "termId"), num(o, "subTermId"), num(o, "subTermTestId"));
        }

        /**
         * Adds or refreshes the child's reports; the local copy (mediaPath) and the dates recorded
         * at download stay.
         */
        public void addExamReport(List<ExamReport> reports, long childId) {
            if (reports == null) return;
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                for (ExamReport report : reports) {
                    if (report == null) continue;
                    JsonObject o = tree(report);
                    // childId is forced into the JSON, so the key matches the caller's child even
                    // when the report has none.
                    o.addProperty("childId", childId);
                    // mediaPath is removed so that a refresh never writes it into json; the local
                    // copy lives in the mediaPath column.
                    o.remove("mediaPath");
                    ContentValues values = new ContentValues();
                    values.put("json", o.toString());
                    // For a stored report only json changes, so mediaPath and publishedDate keep
                    // their stored values.
                    if (db.update("ExamReport", values, EXAM_KEY, examKey(o)) == 0) {
                        values.put("childId", childId);
                        values.put("academicYearId", num(o, "academicYearId"));
                        values.put("termId", num(o, "termId"));
                        values.put("subTermId", num(o, "subTermId"));
                        values.put("subTermTestId", num(o, "subTermTestId"));
                        // publishedDate is written only when the report is first stored.
                        values.put("publishedDate", str(o, "publishedDate"));
                        db.insert("ExamReport", null, values);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        public ArrayList<ExamReport> getExamReport(long childId) {
            ArrayList<ExamReport> list = new ArrayList<>();
            Cursor c = getReadableDatabase().query("ExamReport", null, "childId = ?", args(childId), null, null, "rowid");
            try {
                while (c.moveToNext()) {
                    JsonObject o = parse(json(c));
                    // childId and a non-NULL mediaPath from the columns are put back before Gson
                    // builds the report.
                    o.addProperty("childId", childId);
                    String mediaPath = c.getString(c.getColumnIndex("mediaPath"));
                    if (mediaPath != null) o.addProperty("mediaPath", mediaPath);
                    list.add(GSON.fromJson(o, ExamReport.class));
                }
            } finally {
                c.close();
            }
            return list;
        }

        public void updateExamReport(ExamReport report) {
            JsonObject o = tree(report);
            ContentValues values = new ContentValues();
            // mediaPath goes into its column here. json also carries it until the next
            // addExamReport refresh removes it.
            values.put("mediaPath", str(o, "mediaPath"));
            values.put("json", o.toString());
            // Matched on the report's own ids from its JSON; a report without childId is matched
            // under 0.
            getWritableDatabase().update("ExamReport", values, EXAM_KEY, examKey(o));
        }

        // ---------------------------------------------------------------- media

        private static MediaDetails media(String path, String url, String type, String timestamp, String firstName, String lastName) {
            MediaDetails details = new MediaDetails();
            details.setMediaPath(path);
            details.setFileName(IOUtils.getFileName(path));
            details.setMediaUrl(url);
            details.setType(type);
            details.setTimestamp(timestamp);
            // Every entry gets a Contact, even when both names are null.
            MediaDetails.Contact contact = new MediaDetails.Contact();
            contact.setFirstName(firstName);
            contact.setLastName(lastName);
            details.setContact(contact);
            return details;
        }

        /**
         * Media of the chats; the contact is the other person of the message.
         */
        public ArrayList<MediaDetails> getAllMediaPaths() {
            ArrayList<MediaDetails> list = new ArrayList<>();
            // Only rows with both a non-empty mediaPath and a non-empty msgType are read, oldest
            // timestamp first.
            Cursor c = getReadableDatabase().query("chatDetailTable", null,
                    "mediaPath IS NOT NULL AND mediaPath != '' AND msgType IS NOT NULL AND msgType != ''", null, null, null, "timestamp");
            try {
                while (c.moveToNext()) {
                    JsonObject createdBy = obj(parse(json(c)), "createdBy");
                    // For the user's own messages the contact is the recipient stored in columns;
                    // for others it is the sender from the json's createdBy.
                    boolean mine = c.getLong(c.getColumnIndex("createdById")) == userId;
                    list.add(media(c.getString(c.getColumnIndex("mediaPath")), c.getString(c.getColumnIndex("mediaUrl")),
                            c.getString(c.getColumnIndex("msgType")), c.getString(c.getColumnIndex("timestamp")),
                            mine ? c.getString(c.getColumnIndex("recipientFirstName")) : str(createdBy, "firstName"),
                            mine ? c.getString(c.getColumnIndex("recipientLastname")) : str(createdBy, "lastName")));
                }
            } finally {
                c.close();
            }
            return list;
        }

        /**
         * Notice attachments saved on the device (their fileName holds the local path).
         */
        public ArrayList<MediaDetails> getAllChannelMediaPaths() {
            ArrayList<MediaDetails> list = new ArrayList<>();
            // fileName LIKE '/%' keeps only names that start with a slash, the local paths saved
            // by updateAttachMent. The inner join leaves out attachments whose message is not
            // stored.
            Cursor c = getReadableDatabase().rawQuery("SELECT a.fileName, a.url, a.mimeType, m.updatedOn, m.CreatedByFirstName, m.CreatedByLastName "
                    + "FROM ChannelAttachment a INNER JOIN ChannelMessages m ON a.messageId = m.messageId "
                    + "WHERE a.fileName LIKE '/%' ORDER BY m.updatedOn", null);
            try {
                while (c.moveToNext()) {
                    list.add(media(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5)));
                }
            } finally {
                c.close();
            }
            return list;
        }

        public ArrayList<MediaDetails> getExamReportMediaPaths() {
            ArrayList<MediaDetails> list = new ArrayList<>();
            Cursor c = getReadableDatabase().query("ExamReport", null, "mediaPath IS NOT NULL AND mediaPath != ''", null, null, null, "rowid");
            try {
                while (c.moveToNext()) {
                    JsonObject o = parse(json(c));
                    // createdOn from the json is preferred, and the downloadedDate column is the
                    // fallback.
                    String timestamp = str(o, "createdOn") != null ? str(o, "createdOn") : c.getString(c.getColumnIndex("downloadedDate"));
                    // Every report is listed as application/pdf, with no contact names.
                    list.add(media(c.getString(c.getColumnIndex("mediaPath")), str(o, "reportUrl"), "application/pdf", timestamp, null, null));
                }
            } finally {
                c.close();
            }
            return list;
        }

        // ---------------------------------------------------------------- daycare

        /**
         * Drops the groups' memberships and entries, so the next add does not duplicate them.
         */
        public void deleteDaycareGroups(List<DaycareChildrenGroupResponse> groups) {
            if (groups == null) return;
            SQLiteDatabase db = getWritableDatabase();
            for (DaycareChildrenGroupResponse group : groups) {
                // Each group's id clears both its memberships and its field entries, so the group
                // starts empty when it is added again.
                db.delete("DaycareGroups", "daycaregroupid = ?", args(group.getId()));
                db.delete("FieldEntries", "daycaregroupid = ?", args(group.getId()));
            }
        }

        public void addDaycareGroups(List<DaycareChildrenGroupResponse> groups) {
            if (groups == null) return;
            SQLiteDatabase db = getWritableDatabase();
            for (DaycareChildrenGroupResponse group : groups) {
                // A group without child ids adds nothing. Each child id adds a row without
                // checking for an existing one, so deleteDaycareGroups runs first.
                if (group.getChildIds() == null) continue;
                for (Long childId : group.getChildIds()) {
                    ContentValues values = new ContentValues();
                    values.put("daycaregroupid", group.getId());
                    values.put("childId", childId);
                    db.insert("DaycareGroups", null, values);
                }
            }
        }

        public void addDaycareFieldEntries(List<DayCareParentResponse> responses, String timestamp) {
            if (responses == null) return;
            DaycareQueries daycareQueries = new DaycareQueries();
            for (DayCareParentResponse response : responses) {
                // Responses missing fields or a header key are skipped. The rest are written
                // through DaycareQueries under this handler's user id.
                if (response.getFields() == null || response.getHeaderKey() == null) continue;
                daycareQueries.addGroupFieldEntries(userId, response.getGroupId(), response.getHeaderKey(), response.getFields(), timestamp);
            }
        }

        // ---------------------------------------------------------------- routes

        public void addRoute(Route route) {
            JsonObject o = tree(route);
            ContentValues values = new ContentValues();
            values.put("id", num(o, "id"));
            values.put("name", str(o, "name"));
            values.put("json", o.toString());
            // Upsert by id: a stored route is replaced and a new one is added.
            upsert(getWritableDatabase(), "routes", values, "id = ?", args(num(o, "id")));
        }

        public void addRouteStop(RouteStop routeStop) {
            JsonObject o = tree(routeStop);
            ContentValues values = new ContentValues();
            values.put("id", num(o, "id"));
            values.put("name", str(o, "name"));
            values.put("json", o.toString());
            upsert(getWritableDatabase(), "routeStops", values, "id = ?", args(num(o, "id")));
        }

        // ---------------------------------------------------------------- store

        public ArrayList<StoreProduct> getAllProduct(boolean isKit, long categoryId, long childId, long vendorId) {
            ArrayList<StoreProduct> list = new ArrayList<>();
            // Kits are chosen by child and vendor alone, other products also by category. Both
            // lists come back in stored order.
            Cursor c = isKit
                    ? getReadableDatabase().query("StoreProducts", null, "isKit = 1 AND childId = ? AND vendorId = ?", args(childId, vendorId), null, null, "rowid")
                    : getReadableDatabase().query("StoreProducts", null, "isKit = 0 AND categoryId = ? AND childId = ? AND vendorId = ?", args(categoryId, childId, vendorId), null, null, "rowid");
            try {
                while (c.moveToNext()) list.add(GSON.fromJson(json(c), StoreProduct.class));
            } finally {
                c.close();
            }
            return list;
        }

        /**
         * Category products of a child and vendor, stored under the product's categoryId. With
         * replaceCategory the categories in the list are first emptied.
         */
        public void addAllStoreProduct(List<StoreProduct> products, long childId, boolean replaceCategory, long vendorId) {
            if (products == null) return;
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                if (replaceCategory) {
                    for (StoreProduct product : products) {
                        // The category comes from each product, so a list covering categories 3
                        // and 4 empties both before any insert.
                        db.delete("StoreProducts", "isKit = 0 AND categoryId = ? AND childId = ? AND vendorId = ?",
                                args(num(tree(product), "categoryId"), childId, vendorId));
                    }
                }
                for (StoreProduct product : products) {
                    JsonObject o = tree(product);
                    ContentValues values = new ContentValues();
                    values.put("id", num(o, "id"));
                    values.put("categoryId", num(o, "categoryId"));
                    values.put("childId", childId);
                    values.put("vendorId", vendorId);
                    values.put("isKit", 0);
                    values.put("json", o.toString());
                    // Matched on id, child and vendor among rows that are not kits. The same
                    // product under another child or vendor is a separate row.
                    upsert(db, "StoreProducts", values, "isKit = 0 AND id = ? AND childId = ? AND vendorId = ?", args(num(o, "id"), childId, vendorId));
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        /**
         * Replaces the kit of the child for each vendor in the list.
         */
        public void addAllKitStoreProduct(List<StoreProduct> products, long childId) {
            if (products == null) return;
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                for (StoreProduct product : products) {
                    // Every vendor named by a product in the list first loses its stored kit;
                    // vendors not in the list keep theirs.
                    db.delete("StoreProducts", "isKit = 1 AND childId = ? AND vendorId = ?", args(childId, num(tree(product), "vendorId")));
                }
                for (StoreProduct product : products) {
                    JsonObject o = tree(product);
                    ContentValues values = new ContentValues();
                    values.put("id", num(o, "id"));
                    values.put("childId", childId);
                    values.put("vendorId", num(o, "vendorId"));
                    values.put("isKit", 1);
                    values.put("json", o.toString());
                    // Plain inserts, so a product listed twice is stored twice. kitProductJson in
                    // StoreQueries reads the newest row for an id.
                    db.insert("StoreProducts", null, values);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        /**
         * The list is the whole cart of the child at the vendor: one row per sku, its quantity
         * being the count in the cart.
         */
        public void addAllProductToCart(List<StoreProduct> products, long childId, long vendorId) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                // The child's cart at this vendor is cleared even when products is null, which
                // leaves it empty.
                db.delete("StoreCart", "childId = ? AND vendorId = ?", args(childId, vendorId));
                if (products != null) {
                    for (StoreProduct product : products) {
                        JsonObject o = tree(product);
                        JsonElement skus = o.get("skus");
                        // A product without a skus array adds no rows.
                        if (skus == null || !skus.isJsonArray()) continue;
                        for (JsonElement sku : skus.getAsJsonArray()) {
                            if (!sku.isJsonObject()) continue;
                            ContentValues values = new ContentValues();
                            values.put("childId", childId);
                            values.put("vendorId", vendorId);
                            values.put("productId", num(o, "id"));
                            values.put("skuId", num(sku.getAsJsonObject(), "id"));
                            // A sku without a quantity is stored with 0.
                            values.put("quantity", num(sku.getAsJsonObject(), "quantity"));
                            values.put("json", o.toString());
                            db.insert("StoreCart", null, values);
                        }
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        /**
         * Takes the prices of the listed skus into the stored products of the child and vendor.
         */
        public void updateProduct(List<StoreProduct> products, long childId, long vendorId) {
            if (products == null) return;
            SQLiteDatabase db = getWritableDatabase();
            for (StoreProduct product : products) {
                JsonObject updated = tree(product);
                JsonElement updatedSkus = updated.get("skus");
                if (updatedSkus == null || !updatedSkus.isJsonArray()) continue;
                // rowid is read along with json, so each stored copy, whether kit or not, is
                // written back to its own row.
                Cursor c = db.query("StoreProducts", new String[]{"rowid", "json"}, "id = ? AND childId = ? AND vendorId = ?",
                        args(num(updated, "id"), childId, vendorId), null, null, null);
                try {
                    while (c.moveToNext()) {
                        JsonObject stored = parse(c.getString(1));
                        JsonElement storedSkus = stored.get("skus");
                        if (storedSkus == null || !storedSkus.isJsonArray()) continue;
                        for (JsonElement sku : storedSkus.getAsJsonArray()) {
                            for (JsonElement newSku : updatedSkus.getAsJsonArray()) {
                                // A new sku with the same id and a price key replaces the stored
                                // sku's price. Stored skus missing from the update keep theirs.
                                if (sku.isJsonObject() && newSku.isJsonObject()
                                        && num(sku.getAsJsonObject(), "id") == num(newSku.getAsJsonObject(), "id")
                                        && newSku.getAsJsonObject().has("price")) {
                                    sku.getAsJsonObject().add("price", newSku.getAsJsonObject().get("price"));
                                }
                            }
                        }
                        ContentValues values = new ContentValues();
                        values.put("json", stored.toString());
                        // Each matched row is written back, even when no price changed.
                        db.update("StoreProducts", values, "rowid = ?", args(c.getLong(0)));
                    }
                } finally {
                    c.close();
                }
            }
        }

        public void removeAllProductFromCart(long childId, long vendorId) {
            getWritableDatabase().delete("StoreCart", "childId = ? AND vendorId = ?", args(childId, vendorId));
        }

        public void removeAllProductFromCartForChild(long childId) {
            // Clears the child's cart at every vendor.
            getWritableDatabase().delete("StoreCart", "childId = ?", args(childId));
        }

        /**
         * Number of items in the cart (quantities added up).
         */
        public int getCartCount(long childId, long vendorId) {
            // TOTAL gives 0.0 for an empty cart, where SUM would give NULL, and getLong truncates
            // it. Two rows of 2 and 3 give 5.
            Cursor c = getReadableDatabase().rawQuery("SELECT TOTAL(quantity) FROM StoreCart WHERE childId = ? AND vendorId = ?", args(childId, vendorId));
            try {
                return c.moveToFirst() ? (int) c.getLong(0) : 0;
            } finally {
                c.close();
            }
        }
    }
}
