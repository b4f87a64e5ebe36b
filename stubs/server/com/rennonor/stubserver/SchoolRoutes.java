// Stand-in for the school server's school-day side: attendance (types, periods, grade and child
// marks, counts, staff), holidays, the week timetable, events with birthdays and festivals, exam
// reports with their PDF files, and EYFS observations. Also holds the small helpers WallRoutes
// shares (who is asking, who sees what, stored files).
package com.rennonor.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

final class SchoolRoutes {

    private static final String[] TYPES = {"school", "grade", "parent", "staff"};

    private final SchoolServer s;

    private SchoolRoutes(SchoolServer s) {
        this.s = s;
    }

    static void register(SchoolServer s) {
        SchoolRoutes a = new SchoolRoutes(s);

        s.on("GET", "attendance/types", authed(s, (r, user) -> strip(ofSchool(s, "attendanceTypes", user))));
        s.on("GET", "attendance/periods/(\\d+)/([\\d-]+)", authed(s, a::periods));
        s.on("GET", "attendance/grade/(\\d+)/([\\d-]+)(?:/(\\d+))?", authed(s, a::gradeAttendance));
        s.on("GET", "attendance/child/(\\d+)/([\\d-]+)", authed(s, a::childAttendance));
        s.on("GET", "attendance/grades/([\\d-]+)", authed(s, a::gradeCounts));
        s.on("POST", "attendance", authed(s, a::saveAttendance));
        s.on("PUT", "attendance", authed(s, a::saveAttendance));
        s.on("GET", "staffattendance/([\\d-]+)", authed(s, a::staffAttendance));
        s.on("POST", "staffattendance", authed(s, a::saveStaffAttendance));
        s.on("GET", "school/checkholiday/(\\d+)/(\\d+)/(\\d+)", authed(s, (r, user) ->
                String.valueOf(a.isHoliday(user, ymd(r.group(1) + "-" + r.group(2) + "-" + r.group(3))))));
        s.on("GET", "events/holidays", authed(s, a::holidays));
        s.on("GET", "timetable", authed(s, a::timetable));

        s.on("GET", "events", authed(s, a::events));
        s.on("POST", "events/(school|grade|parent|staff)", authed(s, a::createEvent));
        s.on("DELETE", "events/(\\d+)", authed(s, a::deleteEvent));
        s.on("GET", "events/pending/.*", authed(s, (r, user) -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : ofSchool(s, "events", user)) {
                JsonObject ev = e.getAsJsonObject();
                if ("pendingApproval".equals(str(ev, "status")) && (isApprover(user) || num(ev, "createdBy") == id(user))) out.add(a.eventJson(ev));
            }
            return out;
        }));
        s.on("POST", "events/approve/(\\d+)", authed(s, (r, user) -> a.reviewEvent(user, r.longGroup(1), true, null)));
        s.on("POST", "events/reject/?", authed(s, (r, user) -> {
            JsonObject body = r.json().getAsJsonObject();
            return a.reviewEvent(user, num(body, "id"), false, str(body, "reason"));
        }));

        s.on("GET", "PerformanceReport/SubTerms/(\\d+)", authed(s, a::examReports));
        s.on("GET", "PerformanceReport/PDF/?", authed(s, a::examReportPdf));

        s.on("GET", "observations/headers", authed(s, (r, user) -> strip(ofSchool(s, "observationHeaders", user))));
        s.on("POST", "observations", authed(s, a::saveObservation));
        s.on("PUT", "observations", authed(s, a::saveObservation));
        s.on("GET", "observations/child/(\\d+)", authed(s, a::observations));
        s.on("PUT", "observations/status", authed(s, (r, user) -> a.markObservations(r, user, "entryId")));
        s.on("POST", "observations/completed", authed(s, (r, user) -> a.markObservations(r, user, "id")));
    }

    // ---- attendance

    private Object periods(SchoolServer.Request r, JsonObject user) {
        JsonObject grade = visible(grades(s, user), r.longGroup(1));
        if (grade == null) return notFound();
        String date = ymd(r.group(2));
        JsonArray out = new JsonArray();
        JsonArray subjects = dayPlan(grade, date);
        for (JsonElement e : ofSchool(s, "periods", user)) {
            JsonObject p = e.getAsJsonObject();
            int number = (int) num(p, "number");
            if (number > subjects.size()) continue;
            JsonObject o = new JsonObject();
            o.addProperty("periodId", num(p, "id"));
            o.addProperty("number", number);
            o.addProperty("startTime", date + "T" + str(p, "startTime") + ":00");
            o.addProperty("endTime", date + "T" + str(p, "endTime") + ":00");
            o.addProperty("name", str(p, "name"));
            o.addProperty("time", date + "T" + str(p, "startTime") + ":00Z");
            o.add("teacherSubjects", subjectList(subjects.get(number - 1).getAsString()));
            out.add(o);
        }
        return out;
    }

    /** The subjects of the grade's timetable on that date's weekday, in period order. */
    private JsonArray dayPlan(JsonObject grade, String date) {
        int day = weekday(date);
        for (JsonElement e : s.table("timetable")) {
            JsonObject t = e.getAsJsonObject();
            if (num(t, "gradeId") == num(grade, "id") && num(t, "day") == day) return t.getAsJsonArray("subjects");
        }
        return new JsonArray();
    }

    private static JsonArray subjectList(String name) {
        JsonArray list = new JsonArray();
        JsonObject subject = new JsonObject();
        subject.addProperty("subjectName", name);
        list.add(subject);
        return list;
    }

    private Object gradeAttendance(SchoolServer.Request r, JsonObject user) {
        JsonObject grade = visible(grades(s, user), r.longGroup(1));
        if (grade == null) return notFound();
        String date = ymd(r.group(2));
        JsonArray children = childrenOfGrade(num(grade, "id"));
        JsonArray entries = new JsonArray();
        if (r.match.group(3) == null) {
            for (JsonElement e : s.table("attendance")) {
                JsonObject a = e.getAsJsonObject();
                if (date.equals(day(str(a, "date"))) && has(children, num(a, "childId"))) entries.add(entryJson(a));
            }
        } else {
            long periodId = r.longGroup(3);
            for (JsonElement c : children) {
                JsonObject a = mark(num(c.getAsJsonObject(), "id"), date, periodId);
                if (a == null) {
                    a = new JsonObject();
                    a.addProperty("childId", num(c.getAsJsonObject(), "id"));
                    a.addProperty("mode", 1);
                    a.addProperty("periodId", periodId);
                }
                entries.add(entryJson(a));
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("canTakeAttendance", canTakeAttendance(user, grade, date));
        o.add("attendance", entries);
        return o;
    }

    private Object childAttendance(SchoolServer.Request r, JsonObject user) {
        JsonObject child = visible(children(s, user), r.longGroup(1));
        if (child == null) return notFound();
        if (r.group(2).split("-").length == 2) return monthAttendance(child, ymd(r.group(2) + "-1"));
        String date = ymd(r.group(2));
        List<JsonObject> periods = new ArrayList<>(), general = new ArrayList<>();
        for (JsonElement e : s.table("attendance")) {
            JsonObject a = e.getAsJsonObject();
            if (num(a, "childId") == num(child, "id") && date.equals(day(str(a, "date")))) {
                (num(a, "periodId") == 0 ? general : periods).add(entryJson(a));
            }
        }
        periods.sort(Comparator.comparingLong(o -> num(o, "periodNumber")));
        JsonArray entries = new JsonArray();
        for (JsonObject o : periods.isEmpty() ? general : periods) entries.add(o);
        JsonObject o = new JsonObject();
        o.addProperty("canTakeAttendance", canTakeAttendance(user, s.find("grades", "id", num(child, "gradeId")), date));
        o.add("attendance", entries);
        return o;
    }

    /** The child's day marks of the month: {"attendance":[{"dateTime","mode"}]}, each day's mark as dayMark gives it. */
    private Object monthAttendance(JsonObject child, String first) {
        JsonArray days = new JsonArray();
        for (String d = first; d.startsWith(first.substring(0, 8)); d = addDays(d, 1)) {
            JsonObject a = dayMark(num(child, "id"), d);
            if (a == null) continue;
            JsonObject o = new JsonObject();
            o.addProperty("dateTime", d + "T00:00:00");
            o.addProperty("mode", num(a, "mode"));
            days.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("attendance", days);
        return o;
    }

    /** A child's mark of the day: the general one, or else that of the day's first marked period. */
    private JsonObject dayMark(long childId, String date) {
        JsonObject first = null;
        for (JsonElement e : s.table("attendance")) {
            JsonObject a = e.getAsJsonObject();
            if (num(a, "childId") != childId || !date.equals(day(str(a, "date")))) continue;
            if (num(a, "periodId") == 0) return a;
            if (first == null || entryJson(a).get("periodNumber").getAsLong() < entryJson(first).get("periodNumber").getAsLong()) first = a;
        }
        return first;
    }

    private JsonObject entryJson(JsonObject a) {
        JsonObject o = new JsonObject();
        o.addProperty("childId", num(a, "childId"));
        o.addProperty("mode", num(a, "mode"));
        o.addProperty("periodId", num(a, "periodId"));
        JsonObject period = s.find("periods", "id", num(a, "periodId"));
        o.addProperty("periodNumber", period == null ? 0 : num(period, "number"));
        return o;
    }

    private JsonObject mark(long childId, String date, long periodId) {
        for (JsonElement e : s.table("attendance")) {
            JsonObject a = e.getAsJsonObject();
            if (num(a, "childId") == childId && num(a, "periodId") == periodId && date.equals(day(str(a, "date")))) return a;
        }
        return null;
    }

    /** Present counts per grade from each child's mark of the day (modes 1-3 are present). */
    private Object gradeCounts(SchoolServer.Request r, JsonObject user) {
        String date = ymd(r.group(1));
        JsonArray out = new JsonArray();
        for (JsonElement g : grades(s, user)) {
            long gradeId = num(g.getAsJsonObject(), "id");
            JsonArray children = childrenOfGrade(gradeId);
            int present = 0;
            for (JsonElement c : children) {
                JsonObject a = dayMark(num(c.getAsJsonObject(), "id"), date);
                if (a != null && num(a, "mode") >= 1 && num(a, "mode") <= 3) present++;
            }
            JsonObject o = new JsonObject();
            o.addProperty("gradeId", gradeId);
            o.addProperty("present", present);
            o.addProperty("total", children.size());
            out.add(o);
        }
        return out;
    }

    /** Body {"dateTime","periodId","attendance":[{"childId","mode","periodId"}]}; POST and PUT both store. */
    private Object saveAttendance(SchoolServer.Request r, JsonObject user) {
        JsonObject body = r.json().getAsJsonObject();
        String date = day(str(body, "dateTime"));
        if (date == null || date.length() < 10) return new SchoolServer.Reply(400, "{\"message\":\"dateTime\"}");
        if (isHoliday(user, date)) return new SchoolServer.Reply(409, "{\"message\":\"holiday\"}");
        if (!body.has("attendance") || body.getAsJsonArray("attendance").size() == 0) return new SchoolServer.Reply(400, "{\"message\":\"no children marked\"}");
        int saved = 0;
        for (JsonElement e : body.getAsJsonArray("attendance")) {
            JsonObject entry = e.getAsJsonObject();
            JsonObject child = visible(children(s, user), num(entry, "childId"));
            if (child == null || !canTakeAttendance(user, s.find("grades", "id", num(child, "gradeId")), date)) {
                return new SchoolServer.Reply(403, "{\"message\":\"not allowed\"}");
            }
            long periodId = entry.has("periodId") ? num(entry, "periodId") : num(body, "periodId");
            JsonObject a = mark(num(child, "id"), date, periodId);
            if (a == null) {
                a = new JsonObject();
                a.addProperty("childId", num(child, "id"));
                a.addProperty("date", date);
                a.addProperty("periodId", periodId);
                s.table("attendance").add(a);
            }
            long mode = num(entry, "mode");
            a.addProperty("mode", mode);
            if (periodId == 0) a.addProperty("status", mode == 1 || mode == 2 || mode == 3 ? "present" : mode == 4 ? "leave" : "absent");
            a.addProperty("markedBy", id(user));
            a.addProperty("updatedAt", AccountRoutes.now());
            saved++;
        }
        return "{\"saved\":" + saved + "}";
    }

    private boolean canTakeAttendance(JsonObject user, JsonObject grade, String date) {
        if (grade == null || date.compareTo(today()) > 0 || isHoliday(user, date)) return false;
        return isApprover(user) || ("teacher".equals(role(user)) && contains(grade.getAsJsonArray("teacherIds"), id(user)));
    }

    /** The school's staff with the day's mark: [{"userId","name","mode","attendanceTypeId"}]. */
    private Object staffAttendance(SchoolServer.Request r, JsonObject user) {
        String date = ymd(r.group(1));
        JsonArray out = new JsonArray();
        for (JsonElement e : ofSchool(s, "users", user)) {
            JsonObject staff = e.getAsJsonObject();
            if ("user".equals(role(staff)) || (!isApprover(user) && id(staff) != id(user))) continue;
            JsonObject o = new JsonObject();
            o.addProperty("userId", id(staff));
            o.addProperty("name", name(staff));
            JsonObject mark = staffMark(id(staff), date);
            if (mark != null) {
                o.addProperty("mode", str(mark, "mode"));
                o.addProperty("attendanceTypeId", num(mark, "attendanceTypeId"));
            }
            out.add(o);
        }
        return out;
    }

    private JsonObject staffMark(long userId, String date) {
        for (JsonElement e : s.table("staffAttendance")) {
            JsonObject a = e.getAsJsonObject();
            if (num(a, "userId") == userId && date.equals(day(str(a, "date")))) return a;
        }
        return null;
    }

    /** Body {"userId","mode","dateTime","attendanceTypeId"}, marked by an approver. */
    private Object saveStaffAttendance(SchoolServer.Request r, JsonObject user) {
        JsonObject body = r.json().getAsJsonObject();
        JsonObject staff = s.find("users", "id", num(body, "userId"));
        if (!isApprover(user) || staff == null || num(staff, "schoolId") != num(user, "schoolId") || "user".equals(role(staff))) {
            return new SchoolServer.Reply(403, "{\"message\":\"not allowed\"}");
        }
        String date = day(str(body, "dateTime"));
        if (isHoliday(user, date)) return new SchoolServer.Reply(409, "{\"message\":\"holiday\"}");
        JsonObject type = s.find("attendanceTypes", "id", num(body, "attendanceTypeId"));
        String mode = type != null ? str(type, "attendanceMode") : str(body, "mode");
        JsonObject a = staffMark(id(staff), date);
        if (a == null) {
            a = new JsonObject();
            a.addProperty("userId", id(staff));
            a.addProperty("date", date);
            s.table("staffAttendance").add(a);
        }
        a.addProperty("mode", mode);
        a.addProperty("attendanceTypeId", type == null ? 0 : num(type, "id"));
        a.addProperty("status", "1".equals(mode) || "2".equals(mode) || "3".equals(mode) ? "present" : "4".equals(mode) ? "leave" : "absent");
        a.addProperty("markedBy", id(user));
        return "true";
    }

    // ---- holidays and timetable

    /** Holidays are the approved holiday events the user sees, each day from start to end. */
    private List<String> holidayDays(JsonObject user) {
        List<String> days = new ArrayList<>();
        for (JsonElement e : ofSchool(s, "events", user)) {
            JsonObject ev = e.getAsJsonObject();
            if (!flag(ev, "holiday") || !"approved".equals(str(ev, "status")) || !sees(user, ev)) continue;
            String d = day(str(ev, "start"));
            String end = ev.has("end") ? day(str(ev, "end")) : d;
            for (int i = 0; i < 366 && d.compareTo(end) <= 0; i++) {
                days.add(d);
                d = addDays(d, 1);
            }
        }
        return days;
    }

    private boolean isHoliday(JsonObject user, String date) {
        return holidayDays(user).contains(date);
    }

    private Object holidays(SchoolServer.Request r, JsonObject user) throws ParseException {
        String from = mdy(r.query.get("fromDate")), to = mdy(r.query.get("toDate"));
        JsonArray out = new JsonArray();
        for (String d : new java.util.TreeSet<>(holidayDays(user))) {
            if (d.compareTo(from) < 0 || d.compareTo(to) > 0) continue;
            JsonObject o = new JsonObject();
            o.addProperty("dateTime", d + "T00:00:00");
            out.add(o);
        }
        return out;
    }

    /** The week plan of the child's grade (or gradeId), one entry per day from fromDate to toDate. */
    private Object timetable(SchoolServer.Request r, JsonObject user) {
        long childId = parseLong(r.query.get("childId")), gradeId = parseLong(r.query.get("gradeId"));
        JsonObject grade;
        if (childId != 0) {
            JsonObject child = visible(children(s, user), childId);
            grade = child == null ? null : s.find("grades", "id", num(child, "gradeId"));
        } else {
            grade = visible(grades(s, user), gradeId);
        }
        if (grade == null) return notFound();
        String from = day(r.query.get("fromDate")), to = day(r.query.get("toDate"));
        JsonArray out = new JsonArray();
        List<JsonObject> periods = new ArrayList<>();
        for (JsonElement e : ofSchool(s, "periods", user)) periods.add(e.getAsJsonObject());
        periods.sort(Comparator.comparingLong(p -> num(p, "number")));
        for (String d = from; d != null && d.compareTo(to) <= 0; d = addDays(d, 1)) {
            JsonArray subjects = dayPlan(grade, d);
            if (subjects.size() == 0) continue;
            JsonArray plan = new JsonArray();
            for (JsonObject p : periods) {
                int number = (int) num(p, "number");
                if (number > subjects.size()) continue;
                JsonObject o = new JsonObject();
                o.addProperty("name", str(p, "name"));
                o.addProperty("startTime", str(p, "startTime"));
                o.addProperty("endTime", str(p, "endTime"));
                o.add("teacherSubjects", subjectList(subjects.get(number - 1).getAsString()));
                plan.add(o);
            }
            JsonObject t = new JsonObject();
            t.addProperty("date", d + "T00:00:00Z");
            t.add("dayPlan", plan);
            out.add(t);
        }
        return out;
    }

    // ---- events

    /** Who an approved event reaches besides the school's approvers; school events reach everyone. */
    private JsonArray audience(JsonObject ev) {
        JsonArray ids = new JsonArray();
        JsonArray targets = ev.getAsJsonArray("ids");
        if ("grade".equals(str(ev, "type"))) {
            for (JsonElement g : targets) {
                JsonObject grade = s.find("grades", "id", g.getAsLong());
                if (grade == null) continue;
                for (JsonElement t : grade.getAsJsonArray("teacherIds")) addOnce(ids, t.getAsLong());
                for (JsonElement c : childrenOfGrade(grade.get("id").getAsLong())) {
                    JsonObject child = c.getAsJsonObject();
                    if (child.has("parentId")) addOnce(ids, num(child, "parentId"));
                }
            }
        } else {
            for (JsonElement t : targets) addOnce(ids, t.getAsLong());
        }
        addOnce(ids, num(ev, "createdBy"));
        return ids;
    }

    private boolean sees(JsonObject user, JsonObject ev) {
        if (num(ev, "createdBy") == id(user) || isApprover(user)) return true;
        return "approved".equals(str(ev, "status")) && (!ev.has("toIds") || contains(ev.getAsJsonArray("toIds"), id(user)));
    }

    private Object events(SchoolServer.Request r, JsonObject user) {
        JsonObject o = new JsonObject();
        for (String type : TYPES) o.add(type + "Events", new JsonArray());
        for (JsonElement e : ofSchool(s, "events", user)) {
            JsonObject ev = e.getAsJsonObject();
            if ("rejected".equals(str(ev, "status")) || !sees(user, ev)) continue;
            o.getAsJsonArray(str(ev, "type") + "Events").add(eventJson(ev));
        }
        JsonArray birthdays = new JsonArray();
        for (JsonElement e : children(s, user)) {
            JsonObject child = e.getAsJsonObject();
            JsonObject b = new JsonObject();
            b.addProperty("firstName", str(child, "firstName"));
            b.addProperty("lastName", str(child, "lastName"));
            b.addProperty("dateTime", str(child, "dateOfBirth"));
            b.add("grade", gradeJson(s.find("grades", "id", num(child, "gradeId"))));
            birthdays.add(b);
        }
        o.add("birthdays", birthdays);
        JsonArray festivals = new JsonArray();
        for (JsonElement e : ofSchool(s, "festivals", user)) {
            JsonObject f = e.getAsJsonObject();
            JsonObject j = new JsonObject();
            j.addProperty("eventId", num(f, "id"));
            j.addProperty("description", str(f, "description"));
            j.addProperty("dateTime", str(f, "date") + "T00:00:00");
            festivals.add(j);
        }
        o.add("festivals", festivals);
        return o;
    }

    private JsonObject eventJson(JsonObject ev) {
        JsonObject o = new JsonObject();
        o.addProperty("eventId", num(ev, "id"));
        o.addProperty("description", str(ev, "description"));
        o.addProperty("dateTime", str(ev, "start"));
        o.addProperty("endDateTime", str(ev, "end"));
        o.addProperty("eventStatus", str(ev, "status"));
        o.addProperty("holiday", flag(ev, "holiday"));
        if (ev.has("attachment")) {
            JsonObject at = ev.getAsJsonObject("attachment").deepCopy();
            at.addProperty("url", url(s, str(at, "file")));
            at.remove("file");
            o.add("attachment", at);
        }
        String type = str(ev, "type");
        if (!"school".equals(type)) {
            JsonArray list = new JsonArray();
            for (JsonElement t : ev.getAsJsonArray("ids")) {
                if ("grade".equals(type)) {
                    JsonObject g = s.find("grades", "id", t.getAsLong());
                    if (g != null) list.add(gradeJson(g));
                } else {
                    JsonObject u = s.find("users", "id", t.getAsLong());
                    if (u != null) list.add(contact(s, u));
                }
            }
            o.add("grade".equals(type) ? "grades" : "parents", list);
        }
        return o;
    }

    /** Body {"dateTime","endDateTime","description","holiday","attachment"?,"ids","eventStatus"}; answers the new id. */
    private Object createEvent(SchoolServer.Request r, JsonObject user) {
        if ("user".equals(role(user))) return new SchoolServer.Reply(403, "{\"message\":\"not allowed\"}");
        JsonObject body = r.json().getAsJsonObject();
        String type = r.group(1);
        JsonObject ev = new JsonObject();
        ev.addProperty("id", s.nextId("events"));
        ev.add("schoolId", user.get("schoolId"));
        ev.addProperty("type", type);
        JsonArray ids = new JsonArray();
        if (body.has("ids") && body.get("ids").isJsonArray()) {
            for (JsonElement e : body.getAsJsonArray("ids")) {
                long target = e.getAsLong();
                if ("grade".equals(type) ? visible(grades(s, user), target) != null : schoolUser(s, user, target) != null) ids.add(target);
            }
        }
        if (!"school".equals(type) && ids.size() == 0) return new SchoolServer.Reply(400, "{\"message\":\"ids\"}");
        ev.add("ids", ids);
        ev.addProperty("description", str(body, "description"));
        String start = str(body, "dateTime");
        if (start == null) return new SchoolServer.Reply(400, "{\"message\":\"dateTime\"}");
        String end = body.has("endDateTime") && !body.get("endDateTime").isJsonNull() ? str(body, "endDateTime") : start;
        ev.addProperty("start", start.length() == 10 ? start + "T00:00:00" : start);
        ev.addProperty("end", end.length() == 10 ? end + "T00:00:00" : end);
        ev.addProperty("holiday", flag(body, "holiday"));
        if (body.has("attachment") && body.get("attachment").isJsonObject()) {
            JsonObject at = body.getAsJsonObject("attachment");
            JsonObject stored = new JsonObject();
            stored.addProperty("fileName", baseName(str(at, "fileName")));
            stored.addProperty("mimeType", str(at, "mimeType"));
            stored.addProperty("file", storeFile(s, "event-" + num(ev, "id"), str(at, "fileName"), str(at, "mimeType"), str(at, "stream")));
            ev.add("attachment", stored);
        }
        ev.addProperty("createdBy", id(user));
        ev.addProperty("createdAt", AccountRoutes.now());
        boolean pending = "teacher".equals(role(user)) && hasModule(s, user, "G7W64J");
        ev.addProperty("status", pending ? "pendingApproval" : "approved");
        publishEvent(ev);
        s.table("events").add(ev);
        return String.valueOf(num(ev, "id"));
    }

    /** Sets who the event reaches (the summary counts it for them) and tells them. */
    private void publishEvent(JsonObject ev) {
        JsonArray toIds = new JsonArray();
        if ("approved".equals(str(ev, "status"))) {
            if ("school".equals(str(ev, "type"))) {
                ev.remove("toIds");
            } else {
                toIds = audience(ev);
                ev.add("toIds", toIds);
            }
        } else {
            toIds.add(num(ev, "createdBy"));
            ev.add("toIds", toIds);
        }
        if (!"approved".equals(str(ev, "status"))) return;
        JsonArray notified = ev.has("toIds") ? toIds : new JsonArray();
        if (!ev.has("toIds")) {
            for (JsonElement u : s.table("users")) {
                if (num(u.getAsJsonObject(), "schoolId") == num(ev, "schoolId")) notified.add(num(u.getAsJsonObject(), "id"));
            }
        }
        for (JsonElement u : notified) {
            if (u.getAsLong() != num(ev, "createdBy")) WallRoutes.notify(s, u.getAsLong(), "event", "New event: " + str(ev, "description"));
        }
    }

    private Object deleteEvent(SchoolServer.Request r, JsonObject user) {
        for (Iterator<JsonElement> it = s.table("events").iterator(); it.hasNext(); ) {
            JsonObject ev = it.next().getAsJsonObject();
            if (num(ev, "id") == r.longGroup(1) && num(ev, "schoolId") == num(user, "schoolId")
                    && (num(ev, "createdBy") == id(user) || isApprover(user))) {
                it.remove();
                return "true";
            }
        }
        return notFound();
    }

    private Object reviewEvent(JsonObject user, long eventId, boolean approve, String reason) {
        JsonObject ev = s.find("events", "id", eventId);
        if (ev == null || num(ev, "schoolId") != num(user, "schoolId")) return notFound();
        if (!isApprover(user)) return new SchoolServer.Reply(403, "{\"message\":\"not allowed\"}");
        ev.addProperty("status", approve ? "approved" : "rejected");
        ev.addProperty("reviewedBy", id(user));
        if (reason != null) ev.addProperty("rejectReason", reason);
        publishEvent(ev);
        WallRoutes.notify(s, num(ev, "createdBy"), "event", (approve ? "Event approved: " : "Event rejected: ") + str(ev, "description"));
        return eventJson(ev);
    }

    // ---- exam reports

    private Object examReports(SchoolServer.Request r, JsonObject user) {
        JsonObject child = visible(children(s, user), r.longGroup(1));
        if (child == null) return notFound();
        JsonArray out = new JsonArray();
        for (JsonElement e : s.table("examReports")) {
            JsonObject rep = e.getAsJsonObject();
            if (num(rep, "childId") != num(child, "id")) continue;
            JsonObject year = s.find("academicYears", "id", num(rep, "academicYearId"));
            JsonObject o = new JsonObject();
            o.addProperty("academicYearId", num(rep, "academicYearId"));
            o.addProperty("academicYearLabel", year == null ? null : str(year, "label"));
            o.addProperty("isCurrentAcademicYear", year != null && flag(year, "isCurrentYear"));
            for (String key : new String[]{"term", "termId", "subTerm", "subTermId", "subTermTest", "subTermTestId", "childId", "publishedDate"}) {
                if (rep.has(key)) o.add(key, rep.get(key));
            }
            o.addProperty("reportUrl", (String) null);
            out.add(o);
        }
        return out;
    }

    /** The report the query names (childId, academicYearId, termId, subtermId, subtermTestId) as a PDF. */
    private Object examReportPdf(SchoolServer.Request r, JsonObject user) {
        JsonObject child = visible(children(s, user), parseLong(r.query.get("childId")));
        if (child == null) return notFound();
        for (JsonElement e : s.table("examReports")) {
            JsonObject rep = e.getAsJsonObject();
            if (num(rep, "childId") == num(child, "id") && num(rep, "academicYearId") == parseLong(r.query.get("academicYearId"))
                    && num(rep, "termId") == parseLong(r.query.get("termId")) && num(rep, "subTermId") == parseLong(r.query.get("subtermId"))
                    && num(rep, "subTermTestId") == parseLong(r.query.get("subtermTestId"))) {
                List<String> lines = new ArrayList<>();
                JsonObject year = s.find("academicYears", "id", num(rep, "academicYearId"));
                lines.add(s.find("schools", "id", num(user, "schoolId")).get("name").getAsString());
                lines.add("Report of " + name(child) + ", " + (year == null ? "" : str(year, "label")));
                lines.add(str(rep, "term") + (num(rep, "subTermId") > 0 ? " / " + str(rep, "subTerm") : "")
                        + (num(rep, "subTermTestId") > 0 ? " / " + str(rep, "subTermTest") : ""));
                for (JsonElement m : rep.getAsJsonArray("marks")) {
                    lines.add(str(m.getAsJsonObject(), "subject") + ": " + str(m.getAsJsonObject(), "marks"));
                }
                return new SchoolServer.Reply(pdf(lines), "application/pdf");
            }
        }
        return notFound();
    }

    /** A one-page PDF with the lines in Helvetica. */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 14 Tf 50 780 Td 20 TL\n");
        for (String line : lines) {
            text.append('(').append(line.replaceAll("[^\\x20-\\x7e]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        }
        text.append("ET");
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---- observations

    private Object saveObservation(SchoolServer.Request r, JsonObject user) {
        if ("user".equals(role(user))) return new SchoolServer.Reply(403, "{\"message\":\"not allowed\"}");
        JsonObject body = r.json().getAsJsonObject();
        JsonObject o;
        if ("PUT".equals(r.method)) {
            o = s.find("observations", "id", num(body, "id"));
            if (o == null || visible(children(s, user), num(o, "childId")) == null) return notFound();
        } else {
            if (visible(children(s, user), num(body, "childId")) == null) return notFound();
            o = new JsonObject();
            o.addProperty("id", s.nextId("observations"));
            o.addProperty("createdBy", id(user));
            o.addProperty("createdOn", AccountRoutes.now());
            o.addProperty("isCompleted", false);
            s.table("observations").add(o);
        }
        for (String key : body.keySet()) {
            if (!key.equals("id") && !key.equals("createdBy") && !key.equals("createdOn") && !(key.equals("childId") && o.has("childId"))) o.add(key, body.get(key));
        }
        o.addProperty("updatedAt", AccountRoutes.now());
        return o;
    }

    private Object observations(SchoolServer.Request r, JsonObject user) {
        JsonObject child = visible(children(s, user), r.longGroup(1));
        if (child == null) return notFound();
        String since = r.query.get("newerThan");
        JsonArray out = new JsonArray();
        for (JsonElement e : s.table("observations")) {
            JsonObject o = e.getAsJsonObject();
            if (num(o, "childId") != num(child, "id") || "Deleted".equals(str(o, "status"))) continue;
            if (since != null && !since.isEmpty() && str(o, "updatedAt").compareTo(since) <= 0) continue;
            out.add(o);
        }
        return out;
    }

    /** A batch of entries: [{"entryId","status"}] sets the status, [{"id"}] marks complete. */
    private Object markObservations(SchoolServer.Request r, JsonObject user, String idKey) {
        if ("user".equals(role(user))) return new SchoolServer.Reply(403, "{\"message\":\"not allowed\"}");
        JsonArray out = new JsonArray();
        for (JsonElement e : r.json().getAsJsonArray()) {
            JsonObject entry = e.getAsJsonObject();
            JsonObject o = s.find("observations", "id", num(entry, idKey));
            if (o == null || visible(children(s, user), num(o, "childId")) == null) continue;
            if (entry.has("status")) o.add("status", entry.get("status"));
            else o.addProperty("isCompleted", true);
            o.addProperty("updatedAt", AccountRoutes.now());
            out.add(o);
        }
        return out;
    }

    // ---- shared helpers (WallRoutes uses them too)

    static SchoolServer.Handler authed(SchoolServer s, AccountRoutes.UserHandler handler) {
        return r -> {
            JsonObject user = user(s, r);
            return user == null ? new SchoolServer.Reply(401, "{\"message\":\"Authorization has been denied for this request.\"}")
                    : handler.handle(r, user);
        };
    }

    /** The account of the session in Authorization that user-id names (or the login's first one). */
    static JsonObject user(SchoolServer s, SchoolServer.Request r) {
        if (r.authorization == null) return null;
        String session = r.authorization.trim();
        if (session.regionMatches(true, 0, "Basic ", 0, 6)) session = session.substring(6).trim();
        for (JsonElement e : s.table("sessions")) {
            if (!e.getAsJsonObject().get("id").getAsString().equals(session)) continue;
            JsonObject login = s.find("logins", "id", num(e.getAsJsonObject(), "loginId"));
            for (JsonElement account : login.getAsJsonArray("accounts")) {
                if (r.userId == 0 || account.getAsLong() == r.userId) return s.find("users", "id", account.getAsLong());
            }
        }
        return null;
    }

    static long id(JsonObject o) {
        return num(o, "id");
    }

    static String role(JsonObject user) {
        return str(user, "role");
    }

    /** Branch admins and coordinators approve what needs approval and see the whole school. */
    static boolean isApprover(JsonObject user) {
        return "branchAdmin".equals(role(user)) || "coordinator".equals(role(user));
    }

    static boolean hasModule(SchoolServer s, JsonObject user, String key) {
        JsonObject school = s.find("schools", "id", num(user, "schoolId"));
        for (JsonElement m : school.getAsJsonArray("modules")) if (m.getAsString().equals(key)) return true;
        return false;
    }

    static JsonArray ofSchool(SchoolServer s, String table, JsonObject user) {
        JsonArray out = new JsonArray();
        for (JsonElement e : s.table(table)) {
            if (num(e.getAsJsonObject(), "schoolId") == num(user, "schoolId")) out.add(e);
        }
        return out;
    }

    static JsonObject schoolUser(SchoolServer s, JsonObject user, long id) {
        JsonObject other = s.find("users", "id", id);
        return other != null && num(other, "schoolId") == num(user, "schoolId") ? other : null;
    }

    /** Admins see every grade of the school, teachers theirs, parents their children's. */
    static JsonArray grades(SchoolServer s, JsonObject user) {
        JsonArray out = new JsonArray();
        JsonArray children = "user".equals(role(user)) ? children(s, user) : null;
        for (JsonElement e : ofSchool(s, "grades", user)) {
            JsonObject g = e.getAsJsonObject();
            boolean mine = isApprover(user) || contains(g.getAsJsonArray("teacherIds"), id(user));
            if (children != null) {
                for (JsonElement c : children) if (num(c.getAsJsonObject(), "gradeId") == id(g)) mine = true;
            }
            if (mine) out.add(g);
        }
        return out;
    }

    static JsonArray children(SchoolServer s, JsonObject user) {
        JsonArray out = new JsonArray();
        for (JsonElement e : s.table("children")) {
            JsonObject child = e.getAsJsonObject();
            JsonObject grade = s.find("grades", "id", num(child, "gradeId"));
            if (grade == null || num(grade, "schoolId") != num(user, "schoolId")) continue;
            if ("user".equals(role(user)) ? num(child, "parentId") == id(user)
                    : isApprover(user) || contains(grade.getAsJsonArray("teacherIds"), id(user))) out.add(child);
        }
        return out;
    }

    private JsonArray childrenOfGrade(long gradeId) {
        JsonArray out = new JsonArray();
        for (JsonElement e : s.table("children")) if (num(e.getAsJsonObject(), "gradeId") == gradeId) out.add(e);
        return out;
    }

    static JsonObject visible(JsonArray objects, long id) {
        for (JsonElement e : objects) if (id(e.getAsJsonObject()) == id) return e.getAsJsonObject();
        return null;
    }

    /** What the app reads of a person: {"id","firstName","lastName","role","imageUrl"}. */
    static JsonObject contact(SchoolServer s, JsonObject u) {
        JsonObject c = new JsonObject();
        c.addProperty("id", id(u));
        c.addProperty("firstName", str(u, "firstName"));
        c.addProperty("lastName", str(u, "lastName"));
        c.addProperty("role", role(u));
        c.addProperty("imageUrl", url(s, str(u, "imageUrl")));
        return c;
    }

    static String name(JsonObject o) {
        return (str(o, "firstName") + " " + (o.has("lastName") ? str(o, "lastName") : "")).trim();
    }

    private static JsonObject gradeJson(JsonObject grade) {
        JsonObject g = new JsonObject();
        g.add("id", grade.get("id"));
        g.add("name", grade.get("name"));
        g.add("sectionName", grade.get("sectionName"));
        return g;
    }

    /** Keeps Base64 content among the server's files (served by GET files/{name}) and answers its path. */
    static String storeFile(SchoolServer s, String prefix, String fileName, String mime, String stream) {
        String base = baseName(fileName == null ? "file" : fileName);
        JsonObject file = new JsonObject();
        long id = s.nextId("files");
        file.addProperty("id", id);
        file.addProperty("name", prefix + "-" + id + "-" + base.replaceAll("[^A-Za-z0-9._-]", "_"));
        file.addProperty("mimeType", mime == null ? "application/octet-stream" : mime);
        file.addProperty("stream", Base64.getEncoder().encodeToString(Base64.getMimeDecoder().decode(stream == null ? "" : stream)));
        s.table("files").add(file);
        return "/files/" + file.get("name").getAsString();
    }

    static JsonObject file(SchoolServer s, String path) {
        for (JsonElement e : s.table("files")) {
            if (("/files/" + e.getAsJsonObject().get("name").getAsString()).equals(path)) return e.getAsJsonObject();
        }
        return null;
    }

    static String baseName(String path) {
        return path == null ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    static String url(SchoolServer s, String v) {
        return v == null ? null : v.startsWith("/") ? s.origin() + "/api" + v : v;
    }

    static JsonArray strip(JsonArray rows) {
        JsonArray out = new JsonArray();
        for (JsonElement e : rows) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            o.remove("schoolId");
            out.add(o);
        }
        return out;
    }

    static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    static long num(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsLong() : 0;
    }

    static boolean flag(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }

    static boolean contains(JsonArray ids, long id) {
        if (ids == null) return false;
        for (JsonElement e : ids) if (e.getAsLong() == id) return true;
        return false;
    }

    private static boolean has(JsonArray objects, long id) {
        return visible(objects, id) != null;
    }

    static void addOnce(JsonArray ids, long id) {
        if (!contains(ids, id)) ids.add(id);
    }

    static JsonArray array(JsonObject o, String key) {
        if (!o.has(key) || !o.get(key).isJsonArray()) o.add(key, new JsonArray());
        return o.getAsJsonArray(key);
    }

    static long parseLong(String v) {
        try {
            return v == null ? 0 : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static SchoolServer.Reply notFound() {
        return new SchoolServer.Reply(404, "");
    }

    // ---- dates: days are kept as "yyyy-MM-dd"

    private static String day(String iso) {
        return iso == null || iso.length() < 10 ? iso : iso.substring(0, 10);
    }

    /** "2027-1-5" (as the app writes days in paths) becomes "2027-01-05". */
    private static String ymd(String date) {
        String[] p = date.split("-");
        return String.format("%04d-%02d-%02d", Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
    }

    /** "05/1/2027" (month/day/year) becomes "2027-05-01". */
    private static String mdy(String date) throws ParseException {
        SimpleDateFormat f = new SimpleDateFormat("M/d/yyyy");
        f.setLenient(false);
        return new SimpleDateFormat("yyyy-MM-dd").format(f.parse(date));
    }

    private static Calendar calendar(String day) {
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(day));
            return c;
        } catch (ParseException e) {
            throw new IllegalArgumentException(day);
        }
    }

    /** 1 for Monday to 7 for Sunday. */
    private static int weekday(String day) {
        int d = calendar(day).get(Calendar.DAY_OF_WEEK);
        return d == Calendar.SUNDAY ? 7 : d - 1;
    }

    private static String addDays(String day, int n) {
        Calendar c = calendar(day);
        c.add(Calendar.DATE, n);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    private static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }
}
