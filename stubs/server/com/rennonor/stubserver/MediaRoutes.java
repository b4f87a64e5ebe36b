// Stand-in for the school server's library (books, copies, issues, reservations, logs), camera
// links, virtual classrooms and their subjects (also at the classroom host's own paths, without
// /api/), the notice video upload, and the bus tracker: trips, routes, stops, subscriptions,
// directions as encoded polylines and the children's stop alert distances.
package com.rennonor.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Registers handlers on SchoolServer, each wrapped by authed, which resolves the account through
 * AccountRoutes.user and replies with AccountRoutes.denied() when there is none. Handlers then
 * read and change the server's shared tables, keeping only rows with the account's schoolId and,
 * where a row lists gradeIds, rows for a grade the teacher teaches or a child's grade. Library
 * lists and logs are paged ten per page. The video upload splits the multipart body by hand and
 * stores one copy of the message per channel. The directions and subscribe handlers turn point
 * lists into encoded polylines, and the classroom handlers are bound both under the API prefix and
 * at root paths.
 */
final class MediaRoutes {

    private static final int PAGE_SIZE = 10;
    private final SchoolServer s;

    private MediaRoutes(SchoolServer s) {
        this.s = s;
    }

    static void register(SchoolServer s) {
        MediaRoutes m = new MediaRoutes(s);

        s.on("GET", "library/[Bb]ooks/(\\d+)/info", m.authed(m::bookInfo));
        s.on("GET", "library/[Bb]ooks", m.authed(m::books));
        s.on("POST", "library/[Bb]ooks/reserve", m.authed(m::reserve));
        s.on("POST", "library/[Bb]ooks/unreserve", m.authed(m::unreserve));
        s.on("GET", "library/logs", m.authed(m::logs));
        s.on("GET", "library/copies", m.authed(m::copies));

        s.on("GET", "externallinks/cctv", m.authed((r, user) -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : s.table("cctvLinks")) {
                JsonObject c = e.getAsJsonObject();
                if (lng(c, "schoolId") != lng(user, "schoolId") || !m.forGrades(user, c)) continue;
                JsonObject o = new JsonObject();
                o.add("id", c.get("id"));
                o.add("link", c.get("link"));
                o.add("description", c.get("description"));
                out.add(o);
            }
            return out;
        }));

        SchoolServer.Handler classrooms = m.authed((r, user) -> {
            JsonArray out = new JsonArray();
            for (JsonElement e : s.table("virtualClassrooms")) {
                JsonObject vc = e.getAsJsonObject();
                if (lng(vc, "schoolId") != lng(user, "schoolId") || !m.forGrades(user, vc)) continue;
                JsonObject o = new JsonObject();
                o.add("name", vc.get("name"));
                o.add("channelId", vc.get("channelId"));
                out.add(o);
            }
            return out;
        });
        SchoolServer.Handler subjects = m.authed(m::subjects);
        s.on("GET", "virtualclassroom/?", classrooms);
        s.on("GET", "virtualclassroom/(\\d+)/subjects", subjects);
        s.onRoot("GET", "/virtualclassroom/?", classrooms);
        s.onRoot("GET", "/virtualclassroom/(\\d+)/subjects", subjects);

        s.on("POST", "channelMessages/video", m.authed(m::uploadVideo));

        s.on("POST", "trip/subscribe/([^/]+)", m.authed(m::subscribe));
        s.on("POST", "trip/directions", m.authed((r, user) -> {
            List<double[]> points = new ArrayList<>();
            for (JsonElement e : r.json().getAsJsonArray()) {
                points.add(new double[]{e.getAsJsonObject().get("latitude").getAsDouble(), e.getAsJsonObject().get("longitude").getAsDouble()});
            }
            JsonArray routes = new JsonArray();
            if (!points.isEmpty()) {
                JsonObject polyline = new JsonObject();
                polyline.addProperty("points", encode(points));
                JsonObject route = new JsonObject();
                route.add("overview_polyline", polyline);
                routes.add(route);
            }
            JsonObject o = new JsonObject();
            o.add("routes", routes);
            return o;
        }));
        s.on("POST", "child/route/alert", m.authed((r, user) -> {
            JsonObject body = r.json().getAsJsonObject();
            JsonObject child = m.child(user, lng(body, "childId"));
            if (child == null) return notFound();
            for (String key : new String[]{"inRouteAlertDistance", "outRouteAlertDistance"}) {
                if (body.has(key) && !body.get(key).isJsonNull()) child.add(key, body.get(key));
            }
            child.addProperty("updatedAt", AccountRoutes.now());
            return "{}";
        }));
    }

    private SchoolServer.Handler authed(AccountRoutes.UserHandler handler) {
        return r -> {
            JsonObject user = AccountRoutes.user(s, r);
            return user == null ? AccountRoutes.denied() : handler.handle(r, user);
        };
    }

    private JsonObject child(JsonObject user, long id) {
        for (JsonElement e : AccountRoutes.children(s, user)) {
            if (lng(e.getAsJsonObject(), "id") == id) return e.getAsJsonObject();
        }
        return null;
    }

    /** Rows with gradeIds are for those grades: a teacher's or a parent's children's. */
    private boolean forGrades(JsonObject user, JsonObject row) {
        if (!row.has("gradeIds") || "branchAdmin".equals(str(user, "role"))) return true;
        JsonArray grades = row.getAsJsonArray("gradeIds");
        if ("teacher".equals(str(user, "role"))) {
            for (JsonElement g : grades) {
                JsonObject grade = s.find("grades", "id", g.getAsLong());
                if (grade != null && contains(grade.getAsJsonArray("teacherIds"), lng(user, "id"))) return true;
            }
            return false;
        }
        for (JsonElement c : AccountRoutes.children(s, user)) {
            if (contains(grades, lng(c.getAsJsonObject(), "gradeId"))) return true;
        }
        return false;
    }

    // ---- library

    /** Whose books "my library" lists: the account itself and, for a parent, the children. */
    private List<Long> members(JsonObject user) {
        List<Long> ids = new ArrayList<>();
        ids.add(lng(user, "id"));
        if ("user".equals(str(user, "role"))) {
            for (JsonElement c : AccountRoutes.children(s, user)) ids.add(lng(c.getAsJsonObject(), "id"));
        }
        return ids;
    }

    private JsonObject book(JsonObject user, long bookId) {
        JsonObject b = s.find("libraryBooks", "id", bookId);
        return b != null && lng(b, "schoolId") == lng(user, "schoolId") ? b : null;
    }

    private static JsonObject item(JsonObject book) {
        JsonObject o = new JsonObject();
        o.add("bookId", book.get("id"));
        o.add("title", book.get("title"));
        o.add("author", book.get("author"));
        o.add("type", book.get("type"));
        return o;
    }

    private static JsonObject items(JsonArray items) {
        JsonObject o = new JsonObject();
        o.add("items", items);
        return o;
    }

    private static int page(SchoolServer.Request r) {
        String p = r.query.get("page");
        return p == null || !p.trim().matches("\\d+") ? 1 : Math.max(1, Integer.parseInt(p.trim()));
    }

    private Object bookInfo(SchoolServer.Request r, JsonObject user) {
        JsonObject b = book(user, r.longGroup(1));
        if (b == null) return notFound();
        JsonObject o = new JsonObject();
        for (String key : new String[]{"title", "author", "type", "pages", "placeOfPublication", "publisher", "dateOfPublication", "isbn"}) {
            if (b.has(key)) o.add(key, b.get(key));
        }
        return o;
    }

    private Object books(SchoolServer.Request r, JsonObject user) {
        JsonArray out = new JsonArray();
        if ("true".equalsIgnoreCase(r.query.get("reservedonly"))) {
            List<Long> members = members(user);
            boolean mine = !"false".equalsIgnoreCase(r.query.get("mylibrary")) || "user".equals(str(user, "role"));
            for (JsonElement e : s.table("libraryReservations")) {
                JsonObject res = e.getAsJsonObject();
                JsonObject b = book(user, lng(res, "bookId"));
                if (b != null && (!mine || members.contains(lng(res, "memberId")))) out.add(item(b));
            }
            return items(out);
        }
        String word = String.valueOf(r.query.getOrDefault("SearchString", "")).trim().toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : s.table("libraryBooks")) {
            JsonObject b = e.getAsJsonObject();
            if (lng(b, "schoolId") != lng(user, "schoolId")) continue;
            String text = (str(b, "title") + " " + str(b, "author") + " " + str(b, "type") + " " + str(b, "isbn")).toLowerCase(Locale.ROOT);
            if (word.isEmpty() || text.contains(word)) found.add(b);
        }
        int from = Math.min(found.size(), (page(r) - 1) * PAGE_SIZE);
        for (JsonObject b : found.subList(from, Math.min(found.size(), from + PAGE_SIZE))) out.add(item(b));
        return items(out);
    }

    private Object reserve(SchoolServer.Request r, JsonObject user) {
        JsonObject body = r.json().getAsJsonObject();
        JsonObject b = book(user, lng(body, "bookId"));
        if (b == null) return notFound();
        long member = members(user).contains(lng(body, "reserverId")) ? lng(body, "reserverId") : lng(user, "id");
        for (JsonElement e : s.table("libraryReservations")) {
            JsonObject res = e.getAsJsonObject();
            if (lng(res, "bookId") == lng(b, "id") && lng(res, "memberId") == member) return message(409, "This book is already reserved.");
        }
        JsonObject res = new JsonObject();
        res.addProperty("id", s.nextId("libraryReservations"));
        res.add("bookId", b.get("id"));
        res.addProperty("memberId", member);
        res.add("userId", user.get("id"));
        res.addProperty("createdAt", AccountRoutes.now());
        s.table("libraryReservations").add(res);
        return res;
    }

    private Object unreserve(SchoolServer.Request r, JsonObject user) {
        long bookId = lng(r.json().getAsJsonObject(), "bookId");
        List<Long> members = members(user);
        for (JsonElement e : s.table("libraryReservations")) {
            JsonObject res = e.getAsJsonObject();
            if (lng(res, "bookId") == bookId && members.contains(lng(res, "memberId"))) {
                s.table("libraryReservations").remove(res);
                return res;
            }
        }
        return notFound();
    }

    private Object logs(SchoolServer.Request r, JsonObject user) {
        List<Long> members = members(user);
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : s.table("libraryIssues")) {
            JsonObject issue = e.getAsJsonObject();
            if (members.contains(lng(issue, "memberId")) && book(user, lng(issue, "bookId")) != null) found.add(0, issue);
        }
        JsonArray out = new JsonArray();
        int from = Math.min(found.size(), (page(r) - 1) * PAGE_SIZE);
        for (JsonObject issue : found.subList(from, Math.min(found.size(), from + PAGE_SIZE))) {
            JsonObject o = new JsonObject();
            o.add("title", book(user, lng(issue, "bookId")).get("title"));
            o.add("issueDate", issue.get("issueDate"));
            o.add("returnDate", issue.get("returnDate"));
            out.add(o);
        }
        return items(out);
    }

    /** Copies out on loan (issuedonly) to the account's members, or with mylibrary=false to anyone. */
    private Object copies(SchoolServer.Request r, JsonObject user) {
        boolean issuedOnly = "true".equalsIgnoreCase(r.query.get("issuedonly"));
        boolean mine = !"false".equalsIgnoreCase(r.query.get("mylibrary")) || "user".equals(str(user, "role"));
        List<Long> members = members(user);
        Map<Long, JsonObject> open = new HashMap<>();
        for (JsonElement e : s.table("libraryIssues")) {
            JsonObject issue = e.getAsJsonObject();
            if (str(issue, "returnDate") == null) open.put(lng(issue, "copyId"), issue);
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : s.table("libraryCopies")) {
            JsonObject copy = e.getAsJsonObject();
            JsonObject b = book(user, lng(copy, "bookId"));
            JsonObject issue = open.get(lng(copy, "id"));
            if (b == null || (issuedOnly && issue == null) || (mine && (issue == null || !members.contains(lng(issue, "memberId"))))) continue;
            JsonObject o = item(b);
            o.add("copyId", copy.get("id"));
            if (issue != null) {
                o.add("issueDate", issue.get("issueDate"));
                o.add("dueDate", issue.get("dueDate"));
            }
            out.add(o);
        }
        return items(out);
    }

    // ---- virtual classrooms

    private Object subjects(SchoolServer.Request r, JsonObject user) {
        JsonObject vc = null;
        for (JsonElement e : s.table("virtualClassrooms")) {
            JsonObject c = e.getAsJsonObject();
            if (lng(c, "channelId") == r.longGroup(1) && lng(c, "schoolId") == lng(user, "schoolId") && forGrades(user, c)) vc = c;
        }
        JsonObject o = new JsonObject();
        if (vc == null) {
            o.addProperty("error", "This classroom is not available.");
            return o;
        }
        String subjectId = r.query.get("subjectId");
        JsonArray subjects = new JsonArray();
        for (JsonElement e : vc.getAsJsonArray("subjects")) {
            if (subjectId == null || subjectId.equals(e.getAsJsonObject().get("id").getAsString())) subjects.add(e);
        }
        if (subjects.isEmpty()) o.addProperty("error", "This subject is not available.");
        else o.add("subjects", subjects);
        return o;
    }

    // ---- video upload

    /**
     * A multipart notice: the video in part "file", the notice (a ChannelMessage as JSON) in the
     * other part. It is kept as a channel message per channel with the video as its attachment.
     */
    private Object uploadVideo(SchoolServer.Request r, JsonObject user) {
        if ("user".equals(str(user, "role"))) return message(403, "Not allowed for this account.");
        String type = r.headers.getFirst("Content-Type");
        if (type == null || !type.contains("boundary=")) return message(400, "A multipart body is expected.");
        String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
        byte[] video = null;
        String fileName = null, mimeType = null;
        JsonObject message = null;
        for (byte[] part : parts(r.bytes, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1))) {
            int split = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            if (split < 0) continue;
            String head = new String(part, 0, split, StandardCharsets.ISO_8859_1);
            byte[] content = Arrays.copyOfRange(part, split + 4, part.length);
            if (head.matches("(?is).*name=\"file\".*")) {
                video = content;
                java.util.regex.Matcher name = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
                fileName = name.find() ? name.group(1) : "video.mp4";
                java.util.regex.Matcher mime = java.util.regex.Pattern.compile("(?i)content-type:\\s*([^\\r\\n;]+)").matcher(head);
                mimeType = mime.find() ? mime.group(1).trim() : "video/mp4";
            } else {
                message = JsonParser.parseString(new String(content, StandardCharsets.UTF_8)).getAsJsonObject();
            }
        }
        if (video == null || message == null) return message(400, "The video or the notice is missing.");
        String url = CareRoutes.storeFile(s, "video", fileName, mimeType, video);
        JsonArray channels = message.has("channelIds") && message.get("channelIds").isJsonArray() && message.getAsJsonArray("channelIds").size() > 0
                ? message.getAsJsonArray("channelIds") : new JsonArray();
        if (channels.isEmpty()) channels.add(lng(message, "channelId"));
        JsonArray saved = new JsonArray();
        for (JsonElement channel : channels) {
            JsonObject m = message.deepCopy();
            long id = s.nextId("channelMessages");
            m.addProperty("id", id);
            m.addProperty("messageId", id);
            m.add("channelId", channel);
            m.remove("channelIds");
            m.add("schoolId", user.get("schoolId"));
            m.add("createdById", user.get("id"));
            JsonObject createdBy = new JsonObject();
            createdBy.add("firstName", user.get("firstName"));
            createdBy.add("lastName", user.get("lastName"));
            m.add("createdBy", createdBy);
            m.addProperty("createdOn", AccountRoutes.now());
            m.addProperty("updatedOn", AccountRoutes.now());
            if (str(m, "status") == null) m.addProperty("status", "approved");
            JsonArray attachments = m.has("attachments") && m.get("attachments").isJsonArray() ? m.getAsJsonArray("attachments") : new JsonArray();
            JsonObject a = new JsonObject();
            a.addProperty("attachmentId", s.nextId("files") - 1);
            a.addProperty("fileName", fileName);
            a.addProperty("mimeType", mimeType);
            a.addProperty("url", url);
            attachments.add(a);
            m.add("attachments", attachments);
            m.add("readBy", new JsonArray());
            s.table("channelMessages").add(m);
            saved.add(m);
        }
        return saved;
    }

    private static List<byte[]> parts(byte[] body, byte[] delimiter) {
        List<byte[]> parts = new ArrayList<>();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length + 2;
            int next = indexOf(body, delimiter, start);
            if (next < 0) break;
            parts.add(Arrays.copyOfRange(body, start, Math.max(start, next - 2)));
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    // ---- tracker

    /** Running trips the account follows: a parent's children's routes; staff see the school's. */
    private Object subscribe(SchoolServer.Request r, JsonObject user) {
        List<Long> routes = new ArrayList<>();
        for (JsonElement e : AccountRoutes.children(s, user)) {
            for (String key : new String[]{"inRoute", "outRoute"}) {
                JsonObject c = e.getAsJsonObject();
                if (c.has(key) && c.get(key).isJsonObject()) routes.add(lng(c.getAsJsonObject(key), "id"));
            }
        }
        JsonArray trips = new JsonArray(), tripIds = new JsonArray();
        for (JsonElement e : s.table("trips")) {
            JsonObject trip = e.getAsJsonObject();
            if (lng(trip, "schoolId") != lng(user, "schoolId") || !"running".equals(str(trip, "status"))) continue;
            if ("user".equals(str(user, "role")) && !routes.contains(lng(trip, "routeId"))) continue;
            JsonObject route = s.find("routes", "id", lng(trip, "routeId"));
            JsonObject o = new JsonObject();
            o.add("tripId", trip.get("id"));
            o.add("routeId", trip.get("routeId"));
            List<double[]> path = new ArrayList<>();
            if (route != null && route.has("path")) {
                for (JsonElement p : route.getAsJsonArray("path")) {
                    path.add(new double[]{p.getAsJsonArray().get(0).getAsDouble(), p.getAsJsonArray().get(1).getAsDouble()});
                }
            }
            o.addProperty("drawnRoute", path.isEmpty() ? null : encode(path));
            trips.add(o);
            tripIds.add(trip.get("id"));
        }
        JsonObject subscription = new JsonObject();
        subscription.addProperty("id", s.nextId("tripSubscriptions"));
        subscription.addProperty("connectionId", r.group(1));
        subscription.add("userId", user.get("id"));
        subscription.add("tripIds", tripIds);
        subscription.addProperty("createdAt", AccountRoutes.now());
        s.table("tripSubscriptions").add(subscription);
        JsonObject o = new JsonObject();
        o.add("trips", trips);
        return o;
    }

    /** Google's encoded polyline of the points (latitude, longitude at 1e-5 degrees). */
    static String encode(List<double[]> points) {
        StringBuilder b = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encode(lat - lastLat, b);
            encode(lng - lastLng, b);
            lastLat = lat;
            lastLng = lng;
        }
        return b.toString();
    }

    private static void encode(long value, StringBuilder b) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            b.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        b.append((char) (v + 63));
    }

    // ---- small helpers

    private static String str(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static long lng(JsonObject o, String key) {
        return o != null && o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsLong() : 0;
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

    private static SchoolServer.Reply notFound() {
        return new SchoolServer.Reply(404, "");
    }
}
