// Stand-in for the school server's daycare, health, incident and questionnaire side: daycare
// field entries in groups per day (a group is one header's entries for some children), the
// day's report per child, activities by age, the parent timeline, ratings and photos; growth and
// immunizations; incident types and incidents; questionnaires with their questions, options and
// entries per child, and the world time the questionnaire timer reads.
package com.rennonor.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

final class CareRoutes {

    private static final String RATING_HEADER = "r3jw8z";
    private static final String RATING_FIELD = "n36a21";
    private final SchoolServer s;

    private CareRoutes(SchoolServer s) {
        this.s = s;
    }

    static void register(SchoolServer s) {
        CareRoutes c = new CareRoutes(s);

        s.on("GET", "daycare/children/(\\d+)/(\\d+)/(\\d+)", c.authed(c::dayOfChildren));
        s.on("GET", "daycare/grade/(\\d+)/(\\d+)/(\\d+)/(\\d+)", c.authed(c::dayOfGrade));
        s.on("GET", "daycare/timeline/child/(\\d+)/(\\d+)/(\\d+)/(\\d+)", c.authed(c::timeline));
        s.on("POST", "daycare/fieldentries", c.authed((r, user) -> c.postEntries(r, user, 0, false)));
        s.on("POST", "daycare/fieldentries/split/(\\d+)", c.authed((r, user) -> c.postEntries(r, user, r.longGroup(1), true)));
        s.on("POST", "daycare/fieldentries/(\\d+)", c.authed((r, user) -> c.postEntries(r, user, r.longGroup(1), false)));
        s.on("DELETE", "daycare/fieldentries/(\\d+)", c.authed(c::deleteGroup));
        s.on("GET", "daycare/activities", c.authed((r, user) -> {
            JsonArray out = new JsonArray();
            for (JsonObject a : c.ofSchool("daycareActivities", user)) {
                JsonObject o = a.deepCopy();
                o.remove("schoolId");
                out.add(o);
            }
            return out;
        }));
        s.on("POST", "daycare/ratings/(\\d+)", c.authed(c::ratings));

        s.on("GET", "growth/child/(\\d+)", c.authed((r, user) -> {
            if (c.child(user, r.longGroup(1)) == null) return notFound();
            JsonArray out = new JsonArray();
            for (JsonElement e : s.table("growth")) {
                JsonObject g = e.getAsJsonObject();
                if (lng(g, "childId") != r.longGroup(1)) continue;
                JsonObject o = new JsonObject();
                for (String key : new String[]{"childId", "createdById", "height", "weight", "date"}) o.add(key, g.get(key));
                out.add(o);
            }
            return out;
        }));
        s.on("POST", "growth", c.authed((r, user) -> {
            JsonObject body = r.json().getAsJsonObject();
            if (isParent(user)) return forbidden();
            if (c.child(user, lng(body, "childId")) == null) return notFound();
            JsonObject g = body.deepCopy();
            Date date = parseDate(str(body, "date"));
            if (date != null) g.addProperty("date", iso(date));
            g.addProperty("id", s.nextId("growth"));
            g.addProperty("createdAt", AccountRoutes.now());
            s.table("growth").add(g);
            return g;
        }));
        s.on("GET", "immunizations/child/(\\d+)", c.authed((r, user) -> {
            if (c.child(user, r.longGroup(1)) == null) return notFound();
            JsonArray out = new JsonArray();
            for (JsonElement e : s.table("immunizations")) {
                if (lng(e.getAsJsonObject(), "childId") == r.longGroup(1)) out.add(e);
            }
            return out;
        }));

        s.on("GET", "incidents/types", c.authed((r, user) -> {
            JsonArray out = new JsonArray();
            for (JsonObject t : c.ofSchool("incidentTypes", user)) {
                JsonObject o = new JsonObject();
                o.add("id", t.get("id"));
                o.add("name", t.get("name"));
                out.add(o);
            }
            return out;
        }));
        s.on("GET", "incidents", c.authed(c::incidents));
        s.on("POST", "incidents", c.authed(c::postIncident));
        s.on("DELETE", "incidents/(\\d+)", c.authed((r, user) -> {
            JsonObject incident = s.find("incidents", "id", r.longGroup(1));
            if (incident == null || !c.canSee(user, incident)) return notFound();
            if (lng(incident, "raisedByUserId") != lng(user, "id") && !"branchAdmin".equals(str(user, "role"))) return forbidden();
            s.table("incidents").remove(incident);
            return "{}";
        }));

        s.on("GET", "questionnaires/staff", c.authed(c::staffQuestionnaires));
        s.on("GET", "questionnaires/child/(\\d+)", c.authed(c::childQuestionnaires));
        s.on("GET", "questionnaires/(\\d+)", c.authed(c::questionnaire));
        s.on("POST", "questionnaires/entry", c.authed(c::postEntry));
        s.on("POST", "questionnaires", c.authed(c::postQuestionnaire));
        s.on("GET", "worldtime", r -> {
            ZonedDateTime now = ZonedDateTime.now(ZoneId.systemDefault());
            DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSxxx", Locale.ROOT);
            JsonObject o = new JsonObject();
            o.addProperty("datetime", now.format(f));
            o.addProperty("utc_datetime", now.withZoneSameInstant(ZoneOffset.UTC).format(f));
            return o;
        });
    }

    private SchoolServer.Handler authed(AccountRoutes.UserHandler handler) {
        return r -> {
            JsonObject user = AccountRoutes.user(s, r);
            return user == null ? AccountRoutes.denied() : handler.handle(r, user);
        };
    }

    /** Keeps an uploaded file (Base64 text) among the server's files and answers its URL. */
    static String storeFile(SchoolServer s, String prefix, String name, String mimeType, String base64) {
        return storeFile(s, prefix, name, mimeType, Base64.getMimeDecoder().decode(base64));
    }

    static String storeFile(SchoolServer s, String prefix, String name, String mimeType, byte[] bytes) {
        long id = s.nextId("files");
        JsonObject file = new JsonObject();
        file.addProperty("id", id);
        file.addProperty("name", prefix + "-" + id + "-" + (name == null ? "file" : name.replaceAll("[^A-Za-z0-9._-]", "_")));
        file.addProperty("mimeType", mimeType == null ? "application/octet-stream" : mimeType);
        file.addProperty("stream", Base64.getEncoder().encodeToString(bytes));
        s.table("files").add(file);
        return s.origin() + "/api/files/" + file.get("name").getAsString();
    }

    // ---- daycare

    private JsonObject child(JsonObject user, long id) {
        for (JsonElement e : AccountRoutes.children(s, user)) {
            if (lng(e.getAsJsonObject(), "id") == id) return e.getAsJsonObject();
        }
        return null;
    }

    private static String day(SchoolServer.Request r, int from) {
        return String.format(Locale.ROOT, "%04d-%02d-%02d", Integer.parseInt(r.group(from)), Integer.parseInt(r.group(from + 1)), Integer.parseInt(r.group(from + 2)));
    }

    private List<JsonObject> groupsOf(long childId, String date) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : s.table("daycareGroups")) {
            JsonObject g = e.getAsJsonObject();
            if (date.equals(str(g, "date")) && contains(g.getAsJsonArray("childIds"), childId)) out.add(g);
        }
        return out;
    }

    private String headerName(String key) {
        for (JsonElement e : s.table("daycareHeaders")) {
            if (key.equals(str(e.getAsJsonObject(), "key"))) return str(e.getAsJsonObject(), "name");
        }
        return key;
    }

    private static String time(JsonObject group) {
        for (JsonElement f : group.getAsJsonArray("fields")) {
            if (str(f.getAsJsonObject(), "timestamp") != null) return str(f.getAsJsonObject(), "timestamp");
        }
        return str(group, "createdAt");
    }

    /** A group as the app reads it: {groupId, headerKey, headerName, time, fields with keyName}. */
    private JsonObject response(JsonObject group) {
        JsonObject names = s.data.has("daycareFieldNames") ? s.data.getAsJsonObject("daycareFieldNames") : new JsonObject();
        JsonObject o = new JsonObject();
        o.add("groupId", group.get("id"));
        o.add("headerKey", group.get("headerKey"));
        o.addProperty("headerName", headerName(str(group, "headerKey")));
        o.addProperty("time", time(group));
        JsonArray fields = new JsonArray();
        for (JsonElement e : group.getAsJsonArray("fields")) {
            JsonObject f = e.getAsJsonObject().deepCopy();
            if (names.has(str(f, "key"))) f.add("keyName", names.get(str(f, "key")));
            f.add("headerKey", group.get("headerKey"));
            f.add("groupId", group.get("id"));
            fields.add(f);
        }
        o.add("fields", fields);
        return o;
    }

    private Object dayOfChildren(SchoolServer.Request r, JsonObject user) {
        String date = day(r, 1);
        JsonArray groups = new JsonArray(), responses = new JsonArray();
        Set<Long> seen = new LinkedHashSet<>();
        for (String id : String.valueOf(r.query.get("ids")).split(",")) {
            if (!id.trim().matches("\\d+") || child(user, Long.parseLong(id.trim())) == null) continue;
            for (JsonObject g : groupsOf(Long.parseLong(id.trim()), date)) {
                if (!seen.add(lng(g, "id"))) continue;
                JsonObject o = new JsonObject();
                o.add("id", g.get("id"));
                o.add("childIds", g.get("childIds"));
                groups.add(o);
                responses.add(response(g));
            }
        }
        JsonObject o = new JsonObject();
        o.add("groups", groups);
        o.add("responses", responses);
        return o;
    }

    private String rating(long childId, String date) {
        for (JsonObject g : groupsOf(childId, date)) {
            if (!RATING_HEADER.equals(str(g, "headerKey"))) continue;
            for (JsonElement f : g.getAsJsonArray("fields")) {
                if (RATING_FIELD.equals(str(f.getAsJsonObject(), "key"))) return str(f.getAsJsonObject(), "value");
            }
        }
        return null;
    }

    private Object dayOfGrade(SchoolServer.Request r, JsonObject user) {
        String date = day(r, 2);
        JsonArray out = new JsonArray();
        for (JsonElement e : AccountRoutes.children(s, user)) {
            JsonObject child = e.getAsJsonObject();
            if (lng(child, "gradeId") != r.longGroup(1)) continue;
            JsonArray headers = new JsonArray();
            for (JsonObject g : groupsOf(lng(child, "id"), date)) {
                if (!headers.contains(g.get("headerKey"))) headers.add(g.get("headerKey"));
            }
            String rating = rating(lng(child, "id"), date);
            JsonObject o = new JsonObject();
            o.add("childId", child.get("id"));
            o.addProperty("rating", rating == null ? 0f : Float.parseFloat(rating));
            o.add("headers", headers);
            out.add(o);
        }
        return out;
    }

    /** The child's day in time order, and the past days (30 at most) with a report but no rating. */
    private Object timeline(SchoolServer.Request r, JsonObject user) {
        long childId = r.longGroup(1);
        if (child(user, childId) == null) return notFound();
        List<JsonObject> groups = groupsOf(childId, day(r, 2));
        groups.sort((a, b) -> String.valueOf(time(a)).compareTo(String.valueOf(time(b))));
        JsonArray entries = new JsonArray();
        for (JsonObject g : groups) entries.add(response(g));
        String today = AccountRoutes.now().substring(0, 10);
        String monthAgo = ZonedDateTime.now(ZoneOffset.UTC).minusDays(30).format(DateTimeFormatter.ISO_LOCAL_DATE);
        JsonArray pending = new JsonArray();
        if (isParent(user)) {
            for (JsonElement e : s.table("daycareReports")) {
                JsonObject report = e.getAsJsonObject();
                String date = str(report, "date");
                if (lng(report, "childId") == childId && date.compareTo(today) < 0 && date.compareTo(monthAgo) >= 0
                        && rating(childId, date) == null) pending.add(date + "T00:00:00Z");
            }
        }
        JsonObject o = new JsonObject();
        o.add("entries", entries);
        o.add("pendingRating", pending);
        return o;
    }

    /** The day's report of each child is kept once a sheet entry is made for it. */
    private void report(long childId, String date) {
        for (JsonElement e : s.table("daycareReports")) {
            if (lng(e.getAsJsonObject(), "childId") == childId && date.equals(str(e.getAsJsonObject(), "date"))) return;
        }
        JsonObject report = new JsonObject();
        report.addProperty("id", s.nextId("daycareReports"));
        report.addProperty("childId", childId);
        report.addProperty("date", date);
        s.table("daycareReports").add(report);
    }

    /** The fields as stored: sent media go to the server's files and come back with their URL. */
    private JsonArray storeFields(JsonArray sent, JsonArray media) {
        JsonArray fields = new JsonArray();
        for (JsonElement e : sent) {
            JsonObject f = e.getAsJsonObject().deepCopy();
            f.remove("groupId");
            f.remove("headerKey");
            if (f.has("media") && f.get("media").isJsonObject() && str(f.getAsJsonObject("media"), "stream") != null) {
                JsonObject m = f.getAsJsonObject("media");
                String url = storeFile(s, "daycare", str(m, "fileName"), str(m, "mimeType"), str(m, "stream"));
                m.remove("stream");
                m.addProperty("url", url);
                m.addProperty("thumbUrl", url);
                media.add(m.deepCopy());
            }
            fields.add(f);
        }
        return fields;
    }

    private JsonObject newGroup(long userId, String date, String headerKey, JsonArray childIds, JsonArray fields) {
        JsonObject g = new JsonObject();
        g.addProperty("id", s.nextId("daycareGroups"));
        g.addProperty("date", date);
        g.addProperty("headerKey", headerKey);
        g.add("childIds", childIds.deepCopy());
        g.addProperty("createdBy", userId);
        g.addProperty("createdAt", AccountRoutes.now());
        g.add("fields", fields);
        s.table("daycareGroups").add(g);
        return g;
    }

    /** Takes the children out of the group; an emptied group goes. Answers the updatedGroups row. */
    private JsonObject removeChildren(JsonObject group, JsonArray childIds) {
        JsonArray left = new JsonArray();
        for (JsonElement id : group.getAsJsonArray("childIds")) if (!childIds.contains(id)) left.add(id);
        group.add("childIds", left);
        if (left.isEmpty()) s.table("daycareGroups").remove(group);
        JsonObject o = new JsonObject();
        o.add("groupId", group.get("id"));
        o.addProperty("updateType", left.isEmpty() ? "deleted" : "childrenRemoved");
        o.add("childIds", left);
        return o;
    }

    private Object postEntries(SchoolServer.Request r, JsonObject user, long groupId, boolean split) {
        JsonObject body = r.json().getAsJsonObject();
        String date = str(body, "timeStamp");
        if (date == null || date.length() < 10) return message(400, "The day is missing.");
        date = date.substring(0, 10);
        JsonArray childIds = new JsonArray();
        if (body.has("childIds") && body.get("childIds").isJsonArray()) childIds = body.getAsJsonArray("childIds");
        else if (body.has("child") && body.get("child").isJsonObject()) childIds.add(body.getAsJsonObject("child").get("id"));
        for (JsonElement id : childIds) if (child(user, id.getAsLong()) == null) return notFound();
        JsonArray headers = body.has("headers") ? body.getAsJsonArray("headers") : new JsonArray();
        for (JsonElement h : headers) {
            if (isParent(user) && !RATING_HEADER.equals(str(h.getAsJsonObject(), "key"))) return forbidden();
        }
        JsonObject group = groupId == 0 ? null : s.find("daycareGroups", "id", groupId);
        if (groupId != 0 && (group == null || !visible(user, group))) return notFound();

        JsonArray inserted = new JsonArray(), updated = new JsonArray(), media = new JsonArray();
        if (group != null && !split) {
            JsonArray fields = new JsonArray();
            for (JsonElement h : headers) fields.addAll(storeFields(h.getAsJsonObject().getAsJsonArray("fields"), media));
            group.add("fields", fields);
            if (!childIds.isEmpty()) group.add("childIds", childIds.deepCopy());
            group.addProperty("updatedAt", AccountRoutes.now());
            JsonObject o = new JsonObject();
            o.add("groupId", group.get("id"));
            o.addProperty("updateType", "updated");
            o.add("childIds", group.get("childIds"));
            updated.add(o);
        } else {
            if (split) updated.add(removeChildren(group, childIds));
            for (JsonElement h : headers) {
                String key = str(h.getAsJsonObject(), "key");
                if (RATING_HEADER.equals(key)) {
                    for (JsonElement id : childIds) {
                        for (JsonObject old : groupsOf(id.getAsLong(), date)) {
                            if (RATING_HEADER.equals(str(old, "headerKey"))) updated.add(removeChildren(old, childIds));
                        }
                    }
                }
                List<Long> references = new ArrayList<>();
                JsonArray sent = h.getAsJsonObject().getAsJsonArray("fields");
                for (JsonElement f : sent) {
                    long ref = lng(f.getAsJsonObject(), "groupReferenceId");
                    if (!references.contains(ref)) references.add(ref);
                }
                for (long ref : references) {
                    JsonArray part = new JsonArray();
                    for (JsonElement f : sent) if (lng(f.getAsJsonObject(), "groupReferenceId") == ref) part.add(f);
                    JsonObject g = newGroup(lng(user, "id"), date, key, childIds, storeFields(part, media));
                    JsonObject o = new JsonObject();
                    o.addProperty("headerKey", key);
                    o.addProperty("groupReferenceId", ref);
                    o.add("groupId", g.get("id"));
                    inserted.add(o);
                }
            }
        }
        for (JsonElement h : headers) {
            if (RATING_HEADER.equals(str(h.getAsJsonObject(), "key"))) continue;
            for (JsonElement id : childIds) report(id.getAsLong(), date);
        }
        JsonObject o = new JsonObject();
        o.add("insertedGroups", inserted);
        o.add("updatedGroups", updated);
        o.add("media", media);
        return o;
    }

    private boolean visible(JsonObject user, JsonObject group) {
        for (JsonElement id : group.getAsJsonArray("childIds")) if (child(user, id.getAsLong()) != null) return true;
        return false;
    }

    private Object deleteGroup(SchoolServer.Request r, JsonObject user) {
        JsonObject group = s.find("daycareGroups", "id", r.longGroup(1));
        if (group == null || !visible(user, group)) return notFound();
        if (isParent(user)) return forbidden();
        JsonArray updated = new JsonArray();
        String childId = r.query.get("childId");
        if (childId != null && !childId.isEmpty()) {
            JsonArray one = new JsonArray();
            one.add(Long.parseLong(childId));
            updated.add(removeChildren(group, one));
        } else {
            updated.add(removeChildren(group, group.getAsJsonArray("childIds").deepCopy()));
        }
        JsonObject o = new JsonObject();
        o.add("insertedGroups", new JsonArray());
        o.add("updatedGroups", updated);
        o.add("media", new JsonArray());
        return o;
    }

    /** Ratings of past days, {ratings:[{rating, timestamp}]}; a day's new rating replaces its old one. */
    private Object ratings(SchoolServer.Request r, JsonObject user) {
        long childId = r.longGroup(1);
        if (child(user, childId) == null) return notFound();
        JsonArray ids = new JsonArray();
        ids.add(childId);
        for (JsonElement e : r.json().getAsJsonObject().getAsJsonArray("ratings")) {
            JsonObject rating = e.getAsJsonObject();
            Date when = parseDate(str(rating, "timestamp"));
            if (when == null) return message(400, "Unreadable date: " + str(rating, "timestamp"));
            String date = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(when);
            for (JsonObject old : groupsOf(childId, date)) {
                if (RATING_HEADER.equals(str(old, "headerKey"))) removeChildren(old, ids);
            }
            JsonObject field = new JsonObject();
            field.addProperty("key", RATING_FIELD);
            field.addProperty("value", String.valueOf(lng(rating, "rating")));
            field.addProperty("timestamp", iso(when));
            JsonArray fields = new JsonArray();
            fields.add(field);
            newGroup(lng(user, "id"), date, RATING_HEADER, ids, fields);
        }
        return "{}";
    }

    // ---- incidents

    private boolean canSee(JsonObject user, JsonObject incident) {
        if (lng(incident, "schoolId") != lng(user, "schoolId")) return false;
        long me = lng(user, "id");
        if ("branchAdmin".equals(str(user, "role")) || lng(incident, "raisedByUserId") == me) return true;
        for (JsonElement u : array(incident, "users")) if (!u.isJsonNull() && lng(u.getAsJsonObject(), "userId") == me) return true;
        for (JsonElement c : array(incident, "students")) {
            if (!c.isJsonNull() && child(user, lng(c.getAsJsonObject(), "childId")) != null) return true;
        }
        return false;
    }

    private Object incidents(SchoolServer.Request r, JsonObject user) {
        String newer = r.query.get("newerThan"), older = r.query.get("olderThan");
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : s.table("incidents")) {
            JsonObject i = e.getAsJsonObject();
            if (!canSee(user, i)) continue;
            String created = String.valueOf(str(i, "createdDate"));
            if (newer != null && created.compareTo(newer) <= 0) continue;
            if (older != null && created.compareTo(older) >= 0) continue;
            found.add(i);
        }
        found.sort((a, b) -> String.valueOf(str(b, "createdDate")).compareTo(String.valueOf(str(a, "createdDate"))));
        JsonArray out = new JsonArray();
        for (JsonObject i : found) {
            JsonObject o = i.deepCopy();
            o.remove("schoolId");
            out.add(o);
        }
        return out;
    }

    private JsonArray attachments(JsonArray sent, JsonArray kept) {
        JsonArray out = new JsonArray();
        for (JsonElement e : sent) {
            JsonObject a = e.getAsJsonObject();
            JsonObject media = a.has("media") && a.get("media").isJsonObject() ? a.getAsJsonObject("media") : null;
            if (media != null && str(media, "stream") != null) {
                long id = s.nextId("incidentAttachments");
                JsonObject stored = new JsonObject();
                stored.addProperty("id", id);
                JsonObject m = new JsonObject();
                m.addProperty("id", id);
                m.add("fileName", media.get("fileName"));
                m.add("mimeType", media.get("mimeType"));
                stored.add("media", m);
                stored.addProperty("mediaPath", storeFile(s, "incident", str(media, "fileName"), str(media, "mimeType"), str(media, "stream")));
                s.table("incidentAttachments").add(stored);
                out.add(stored);
            } else if (lng(a, "id") != 0) {
                for (JsonElement k : kept) if (lng(k.getAsJsonObject(), "id") == lng(a, "id")) out.add(k);
            }
        }
        return out;
    }

    /** The type by id, or a new type of the school for a name the user typed. */
    private JsonObject incidentType(JsonObject user, JsonObject sent) {
        if (sent == null) return null;
        JsonObject type = lng(sent, "incidentTypeId") != 0 ? s.find("incidentTypes", "id", lng(sent, "incidentTypeId")) : null;
        if (type == null && str(sent, "typeOfIncident") != null && !str(sent, "typeOfIncident").trim().isEmpty()) {
            for (JsonObject t : ofSchool("incidentTypes", user)) {
                if (str(t, "name").equalsIgnoreCase(str(sent, "typeOfIncident").trim())) type = t;
            }
            if (type == null) {
                type = new JsonObject();
                type.addProperty("id", s.nextId("incidentTypes"));
                type.add("schoolId", user.get("schoolId"));
                type.addProperty("name", str(sent, "typeOfIncident").trim());
                s.table("incidentTypes").add(type);
            }
        }
        if (type == null) return null;
        JsonObject o = new JsonObject();
        o.add("incidentTypeId", type.get("id"));
        o.add("typeOfIncident", type.get("name"));
        return o;
    }

    private Object postIncident(SchoolServer.Request r, JsonObject user) {
        JsonObject body = r.json().getAsJsonObject();
        JsonObject sentType = body.has("incidentType") && body.get("incidentType").isJsonObject() ? body.getAsJsonObject("incidentType") : null;
        JsonObject incident;
        if (lng(body, "id") != 0) {
            incident = s.find("incidents", "id", lng(body, "id"));
            if (incident == null || !canSee(user, incident)) return notFound();
        } else {
            if (isParent(user)) return forbidden();
            incident = new JsonObject();
            incident.addProperty("id", s.nextId("incidents"));
            incident.add("schoolId", user.get("schoolId"));
            incident.add("raisedByUserId", user.get("id"));
            incident.addProperty("raisedBy", (str(user, "firstName") + " " + String.valueOf(str(user, "lastName"))).replace(" null", ""));
            incident.addProperty("createdDate", str(body, "createdDate") != null ? str(body, "createdDate") : AccountRoutes.now().substring(0, 19));
            incident.addProperty("isDeleted", false);
            incident.add("detailsOfIncident", body.get("detailsOfIncident"));
            JsonArray students = new JsonArray();
            for (JsonElement e : array(body, "students")) {
                if (e.isJsonNull()) continue;
                JsonObject child = child(user, lng(e.getAsJsonObject(), "childId"));
                if (child == null) return notFound();
                JsonObject o = new JsonObject();
                o.add("childId", child.get("id"));
                o.addProperty("childName", (str(child, "firstName") + " " + String.valueOf(str(child, "lastName"))).replace(" null", ""));
                students.add(o);
            }
            incident.add("students", students);
            JsonArray users = new JsonArray();
            for (JsonElement e : array(body, "users")) {
                if (e.isJsonNull()) continue;
                JsonObject other = s.find("users", "id", lng(e.getAsJsonObject(), "userId"));
                if (other == null || lng(other, "schoolId") != lng(user, "schoolId")) return notFound();
                JsonObject o = new JsonObject();
                o.add("userId", other.get("id"));
                o.addProperty("userName", (str(other, "firstName") + " " + String.valueOf(str(other, "lastName"))).replace(" null", ""));
                users.add(o);
            }
            incident.add("users", users);
            incident.add("incidentAttachments", attachments(array(body, "incidentAttachments"), new JsonArray()));
            s.table("incidents").add(incident);
        }
        JsonObject type = incidentType(user, sentType);
        if (type != null) {
            incident.add("incidentType", type);
            incident.add("incidentTypeId", type.get("incidentTypeId"));
        }
        for (String key : new String[]{"dateOfIncident", "incidentStatus", "resolution", "resolutionDate"}) {
            if (body.has(key)) incident.add(key, body.get(key));
        }
        incident.add("resolutionAttachments", attachments(array(body, "resolutionAttachments"), array(incident, "resolutionAttachments")));
        JsonObject o = incident.deepCopy();
        o.remove("schoolId");
        return o;
    }

    // ---- questionnaires

    private JsonArray teacherGrades(JsonObject user) {
        JsonArray ids = new JsonArray();
        for (JsonObject g : ofSchool("grades", user)) {
            if (!"teacher".equals(str(user, "role")) || contains(g.getAsJsonArray("teacherIds"), lng(user, "id"))) ids.add(g.get("id"));
        }
        return ids;
    }

    private JsonObject entryOf(long questionnaireId, long childId) {
        JsonObject found = null;
        for (JsonElement e : s.table("questionnaireEntries")) {
            JsonObject entry = e.getAsJsonObject();
            if (lng(entry, "questionnaireId") == questionnaireId && lng(entry, "childId") == childId) found = entry;
        }
        return found;
    }

    private boolean utilized(long questionnaireId) {
        for (JsonElement e : s.table("questionnaireEntries")) {
            if (lng(e.getAsJsonObject(), "questionnaireId") == questionnaireId) return true;
        }
        return false;
    }

    private static boolean open(JsonObject q) {
        String now = AccountRoutes.now();
        return str(q, "validFrom").compareTo(now) <= 0 && str(q, "validTill").compareTo(now) >= 0;
    }

    /**
     * The questionnaire as the app reads it. For a child the options carry the child's answers,
     * and correct options show only once submitted where the questionnaire shows them.
     */
    private JsonObject questionnaireJson(JsonObject q, JsonObject child, boolean staff) {
        JsonObject entry = child == null ? null : entryOf(lng(q, "id"), lng(child, "id"));
        boolean submitted = entry != null;
        boolean showCorrect = staff || (submitted && flag(q, "showCorrectAnswers"));
        JsonObject o = new JsonObject();
        for (String key : new String[]{"id", "title", "type", "validFrom", "validTill", "gradeIds", "showOneByOneQuestions", "showCorrectAnswers", "canSubmitOnlyOnce", "maxAnswerTime"}) {
            o.add(key, q.get(key));
        }
        JsonArray questions = new JsonArray();
        double total = 0;
        for (JsonElement e : q.getAsJsonArray("questions")) {
            JsonObject question = e.getAsJsonObject().deepCopy();
            total += dbl(question, "marks");
            if (question.has("media") && question.get("media").isJsonObject()) {
                question.getAsJsonObject("media").addProperty("url", AccountRoutes.url(s, question.getAsJsonObject("media").get("url")));
            }
            for (JsonElement oe : question.getAsJsonArray("options")) {
                JsonObject option = oe.getAsJsonObject();
                if (!showCorrect) option.addProperty("isCorrectOption", false);
                if (option.has("attachment") && option.get("attachment").isJsonObject()) {
                    option.getAsJsonObject("attachment").addProperty("url", AccountRoutes.url(s, option.getAsJsonObject("attachment").get("url")));
                }
                if (entry == null) continue;
                for (JsonElement v : entry.getAsJsonArray("values")) {
                    JsonObject value = v.getAsJsonObject();
                    if (lng(value, "optionId") != lng(option, "id")) continue;
                    option.add("value", value.get("value"));
                    if (value.has("attachment")) option.add("attachment", value.get("attachment"));
                }
            }
            questions.add(question);
        }
        o.add("questions", questions);
        o.addProperty("submitted", submitted);
        o.addProperty("totalMarks", total);
        o.addProperty("canSubmit", child != null && open(q) && !(submitted && flag(q, "canSubmitOnlyOnce")));
        o.addProperty("isUtilized", utilized(lng(q, "id")));
        return o;
    }

    private boolean staffSees(JsonObject user, JsonObject q) {
        if (lng(q, "schoolId") != lng(user, "schoolId")) return false;
        if (!"teacher".equals(str(user, "role")) || lng(q, "createdBy") == lng(user, "id")) return true;
        JsonArray mine = teacherGrades(user);
        for (JsonElement g : q.getAsJsonArray("gradeIds")) if (mine.contains(g)) return true;
        return false;
    }

    private Object staffQuestionnaires(SchoolServer.Request r, JsonObject user) {
        if (isParent(user)) return forbidden();
        JsonArray out = new JsonArray();
        for (JsonElement e : s.table("questionnaires")) {
            JsonObject q = e.getAsJsonObject();
            if (staffSees(user, q) && str(q, "type").equalsIgnoreCase(String.valueOf(r.query.get("type")))) out.add(questionnaireJson(q, null, true));
        }
        return out;
    }

    private Object childQuestionnaires(SchoolServer.Request r, JsonObject user) {
        JsonObject child = child(user, r.longGroup(1));
        if (child == null) return notFound();
        boolean submittedOnly = "true".equalsIgnoreCase(r.query.get("submitted"));
        JsonArray out = new JsonArray();
        for (JsonElement e : s.table("questionnaires")) {
            JsonObject q = e.getAsJsonObject();
            if (!contains(q.getAsJsonArray("gradeIds"), lng(child, "gradeId")) || str(q, "validFrom").compareTo(AccountRoutes.now()) > 0
                    || !str(q, "type").equalsIgnoreCase(String.valueOf(r.query.get("type")))) continue;
            if (submittedOnly && entryOf(lng(q, "id"), lng(child, "id")) == null) continue;
            out.add(questionnaireJson(q, child, false));
        }
        JsonObject o = new JsonObject();
        o.add("questionnaires", out);
        return o;
    }

    private Object questionnaire(SchoolServer.Request r, JsonObject user) {
        JsonObject q = s.find("questionnaires", "id", r.longGroup(1));
        if (q == null) return notFound();
        long childId = number(r.query.get("childId"));
        JsonObject child = childId == 0 ? null : child(user, childId);
        if (childId != 0 && (child == null || !contains(q.getAsJsonArray("gradeIds"), lng(child, "gradeId")))) return notFound();
        if (isParent(user)) return child == null ? notFound() : questionnaireJson(q, child, false);
        return staffSees(user, q) ? questionnaireJson(q, child, true) : notFound();
    }

    private Object postEntry(SchoolServer.Request r, JsonObject user) {
        JsonObject body = r.json().getAsJsonObject();
        JsonObject q = s.find("questionnaires", "id", lng(body, "questionnaireId"));
        JsonObject child = child(user, lng(body, "childId"));
        if (q == null || child == null || !contains(q.getAsJsonArray("gradeIds"), lng(child, "gradeId"))) return message(404, "No such questionnaire.");
        JsonObject previous = entryOf(lng(q, "id"), lng(child, "id"));
        if (!open(q)) return message(400, "This questionnaire is closed.");
        if (previous != null && flag(q, "canSubmitOnlyOnce")) return message(400, "This questionnaire can be submitted only once.");
        JsonArray values = new JsonArray();
        for (JsonElement e : array(body, "values")) {
            JsonObject sent = e.getAsJsonObject();
            if (option(q, lng(sent, "optionId")) == null) return message(400, "Unknown option " + lng(sent, "optionId") + ".");
            JsonObject value = new JsonObject();
            value.add("optionId", sent.get("optionId"));
            value.add("value", sent.get("value"));
            JsonObject a = sent.has("attachment") && sent.get("attachment").isJsonObject() ? sent.getAsJsonObject("attachment") : null;
            JsonObject media = a != null && a.has("media") && a.get("media").isJsonObject() ? a.getAsJsonObject("media") : null;
            if (media != null && str(media, "stream") != null) {
                JsonObject stored = new JsonObject();
                stored.addProperty("mimeType", str(media, "mimeType") == null ? "application/octet-stream" : str(media, "mimeType"));
                stored.addProperty("url", storeFile(s, "answer", str(media, "fileName"), str(media, "mimeType"), str(media, "stream")));
                stored.addProperty("attachmentId", s.nextId("files") - 1);
                value.add("attachment", stored);
            } else if (a != null && lng(a, "attachmentId") != 0 && previous != null) {
                for (JsonElement pv : previous.getAsJsonArray("values")) {
                    JsonObject old = pv.getAsJsonObject();
                    if (old.has("attachment") && lng(old.getAsJsonObject("attachment"), "attachmentId") == lng(a, "attachmentId")) value.add("attachment", old.get("attachment"));
                }
            }
            values.add(value);
        }
        if (previous != null) s.table("questionnaireEntries").remove(previous);
        JsonObject entry = new JsonObject();
        entry.addProperty("id", s.nextId("questionnaireEntries"));
        entry.add("questionnaireId", q.get("id"));
        entry.add("childId", child.get("id"));
        entry.add("userId", user.get("id"));
        entry.addProperty("isAutoSubmit", flag(body, "isAutoSubmit"));
        entry.addProperty("submittedAt", AccountRoutes.now());
        entry.add("values", values);
        s.table("questionnaireEntries").add(entry);
        return entry;
    }

    private static JsonObject option(JsonObject q, long optionId) {
        for (JsonElement question : q.getAsJsonArray("questions")) {
            for (JsonElement o : question.getAsJsonObject().getAsJsonArray("options")) {
                if (lng(o.getAsJsonObject(), "id") == optionId) return o.getAsJsonObject();
            }
        }
        return null;
    }

    /** The next free question (options false) or option id over all questionnaires. */
    private long nextPartId(boolean options) {
        long max = 0;
        for (JsonElement e : s.table("questionnaires")) {
            for (JsonElement question : e.getAsJsonObject().getAsJsonArray("questions")) {
                if (!options) max = Math.max(max, lng(question.getAsJsonObject(), "id"));
                else for (JsonElement o : question.getAsJsonObject().getAsJsonArray("options")) max = Math.max(max, lng(o.getAsJsonObject(), "id"));
            }
        }
        return max + 1;
    }

    private Object postQuestionnaire(SchoolServer.Request r, JsonObject user) {
        if (isParent(user)) return forbidden();
        JsonObject body = r.json().getAsJsonObject();
        Date from = str(body, "validFrom") == null || str(body, "validFrom").isEmpty() ? new Date() : parseDate(str(body, "validFrom"));
        Date till = parseDate(str(body, "validTill"));
        if (from == null || till == null) return message(400, "Please choose a valid date.");
        if (str(body, "title") == null || str(body, "title").trim().isEmpty()) return message(400, "Please enter a title.");
        JsonArray grades = teacherGrades(user);
        for (JsonElement g : array(body, "gradeIds")) if (!grades.contains(g)) return message(400, "Unknown grade " + g + ".");
        JsonObject q;
        if (lng(body, "id") != 0) {
            q = s.find("questionnaires", "id", lng(body, "id"));
            if (q == null || !staffSees(user, q)) return notFound();
            if (utilized(lng(q, "id"))) return message(400, "This questionnaire has already been answered.");
        } else {
            q = new JsonObject();
            q.addProperty("id", s.nextId("questionnaires"));
            q.add("schoolId", user.get("schoolId"));
            q.add("createdBy", user.get("id"));
            q.add("questions", new JsonArray());
            s.table("questionnaires").add(q);
        }
        q.addProperty("title", str(body, "title").trim());
        if (body.has("type")) q.add("type", body.get("type"));
        q.add("gradeIds", array(body, "gradeIds"));
        q.addProperty("validFrom", iso(from));
        q.addProperty("validTill", iso(till));
        q.addProperty("showCorrectAnswers", flag(body, "showCorrectAnswers"));
        q.addProperty("canSubmitOnlyOnce", flag(body, "canSubmitOnlyOnce"));
        q.addProperty("showOneByOneQuestions", flag(body, "showOneByOneQuestions"));
        q.add("maxAnswerTime", body.has("maxAnswerTime") ? body.get("maxAnswerTime") : null);
        JsonArray old = q.getAsJsonArray("questions");
        JsonArray questions = new JsonArray();
        int index = 0;
        for (JsonElement e : array(body, "questions")) {
            JsonObject sent = e.getAsJsonObject();
            JsonObject question = new JsonObject();
            question.addProperty("id", lng(sent, "id") != 0 && has(old, lng(sent, "id")) ? lng(sent, "id") : Math.max(nextPartId(false), maxId(questions) + 1));
            question.addProperty("index", index++);
            question.add("text", sent.get("text"));
            String type = str(sent, "type") == null ? "text" : str(sent, "type");
            question.addProperty("type", type);
            question.add("marks", sent.get("marks"));
            JsonArray options = new JsonArray();
            int optionIndex = 0;
            for (JsonElement oe : array(sent, "options")) {
                JsonObject so = oe.getAsJsonObject();
                JsonObject option = new JsonObject();
                option.addProperty("id", lng(so, "id") != 0 && option(q, lng(so, "id")) != null ? lng(so, "id") : nextOptionId(questions, options));
                option.addProperty("index", optionIndex++);
                option.add("text", so.get("text"));
                option.addProperty("isCorrectOption", flag(so, "isCorrectOption"));
                options.add(option);
            }
            if (options.isEmpty() && ("text".equals(type) || "documents".equals(type))) {
                JsonObject option = new JsonObject();
                option.addProperty("id", nextOptionId(questions, options));
                option.addProperty("index", 0);
                option.addProperty("text", "");
                option.addProperty("isCorrectOption", false);
                options.add(option);
            }
            question.add("options", options);
            questions.add(question);
        }
        q.add("questions", questions);
        return questionnaireJson(q, null, true);
    }

    private long nextOptionId(JsonArray questions, JsonArray options) {
        long max = nextPartId(true) - 1;
        for (JsonElement question : questions) max = Math.max(max, maxId(question.getAsJsonObject().getAsJsonArray("options")));
        return Math.max(max, maxId(options)) + 1;
    }

    private static long maxId(JsonArray items) {
        long max = 0;
        for (JsonElement e : items) max = Math.max(max, lng(e.getAsJsonObject(), "id"));
        return max;
    }

    private static boolean has(JsonArray items, long id) {
        for (JsonElement e : items) if (lng(e.getAsJsonObject(), "id") == id) return true;
        return false;
    }

    // ---- small helpers

    /** Reads the dates the app sends: ISO with or without zone (without one as UTC), a label date, or Gson's default form. */
    static Date parseDate(String text) {
        if (text == null) return null;
        String t = text.replace('\u202f', ' ').replace('\u00a0', ' ').trim().replaceAll("(\\.\\d{3})\\d+", "$1");
        String[][] patterns = {
                {"yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "UTC"}, {"yyyy-MM-dd'T'HH:mm:ssXXX", "UTC"},
                {"yyyy-MM-dd'T'HH:mm:ss.SSS", "UTC"}, {"yyyy-MM-dd'T'HH:mm:ss", "UTC"}, {"yyyy-MM-dd", "UTC"}, {"dd MMM yyyy", "UTC"},
                {"MMM d, yyyy, h:mm:ss a", null}, {"MMM d, yyyy h:mm:ss a", null}};
        for (String[] p : patterns) {
            SimpleDateFormat f = new SimpleDateFormat(p[0], Locale.US);
            if (p[1] != null) f.setTimeZone(TimeZone.getTimeZone(p[1]));
            ParsePosition position = new ParsePosition(0);
            Date d = f.parse(t, position);
            if (d != null && position.getIndex() == t.length()) return d;
        }
        return null;
    }

    static String iso(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    private List<JsonObject> ofSchool(String table, JsonObject user) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : s.table(table)) {
            if (lng(e.getAsJsonObject(), "schoolId") == lng(user, "schoolId")) out.add(e.getAsJsonObject());
        }
        return out;
    }

    private static boolean isParent(JsonObject user) {
        return "user".equals(str(user, "role"));
    }

    private static JsonArray array(JsonObject o, String key) {
        return o != null && o.has(key) && o.get(key).isJsonArray() ? o.getAsJsonArray(key) : new JsonArray();
    }

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static long lng(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsLong() : 0;
    }

    private static double dbl(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsDouble() : 0;
    }

    private static boolean flag(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }

    private static long number(String value) {
        return value == null || !value.trim().matches("\\d+") ? 0 : Long.parseLong(value.trim());
    }

    private static boolean contains(JsonArray ids, long id) {
        if (ids == null) return false;
        for (JsonElement e : ids) if (e.getAsLong() == id) return true;
        return false;
    }

    private static SchoolServer.Reply message(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        return new SchoolServer.Reply(code, o.toString());
    }

    private static SchoolServer.Reply forbidden() {
        return message(403, "Not allowed for this account.");
    }

    private static SchoolServer.Reply notFound() {
        return new SchoolServer.Reply(404, "");
    }
}
