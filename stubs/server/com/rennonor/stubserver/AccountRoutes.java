// Stand-in for the school server's account side: login, OTP, sessions, user variants, profile,
// set-up lists (children, grades, contacts, daycare children), guardians, external links,
// contact-us, version check and the home summary. Sessions and OTPs live in the data too
// ("sessions" table, "otp" on a login), so tests can read them.
package com.rennonor.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

final class AccountRoutes {

    interface UserHandler {
        Object handle(SchoolServer.Request request, JsonObject user) throws Exception;
    }

    private final SchoolServer s;
    private final Random random = new Random();

    private AccountRoutes(SchoolServer s) {
        this.s = s;
    }

    static void register(SchoolServer s) {
        AccountRoutes a = new AccountRoutes(s);

        s.on("POST", "login", a::login);
        s.on("GET", "login", a.authed((r, user) -> a.authorization(user, a.sessionId(r))));
        s.on("POST", "migrate", a::migrate);
        s.on("GET", "user/variants", r -> {
            JsonObject login = a.sessionLogin(r);
            return login == null ? unauthorized() : a.variants(login);
        });
        s.on("POST", "user/changepassword", a.authed(a::changePassword));
        s.on("GET", "country/([^/]+)/config", a::countryConfig);

        s.on("GET", "ResetPassword/GetOtp/?", r -> a.sendOtp(r.query.get("phoneNumber")));
        s.on("GET", "ResetPassword/GetOtpByEmail/?", r -> a.sendOtp(r.query.get("email")));
        s.on("POST", "ResetPassword/verify", a::verifyOtp);
        s.on("POST", "ResetPassword/?", a::resetPassword);

        s.on("GET", "user", a.authed((r, user) -> a.userResponse(user)));
        s.on("PUT", "user", a.authed(a::updateUser));
        s.on("GET", "files/([^/]+)", a::file);

        s.on("GET", "school/children", a.authed((r, user) -> {
            JsonObject o = new JsonObject();
            o.add("children", a.childrenJson(a.newerThan(a.visibleChildren(user), r)));
            o.addProperty("requestDateTime", now());
            return o;
        }));
        s.on("POST", "school/children", a.authed(a::childrenById));
        s.on("GET", "school/children/daycare", a.authed((r, user) -> {
            JsonArray daycare = new JsonArray();
            for (JsonElement e : a.visibleChildren(user)) {
                if (flag(e.getAsJsonObject(), "daycare")) daycare.add(e);
            }
            return a.childrenJson(daycare);
        }));
        s.on("PUT", "school/children/profile", a.authed(a::childrenProfile));
        s.on("GET", "school/grades", a.authed((r, user) -> {
            JsonArray grades = new JsonArray();
            for (JsonElement e : a.newerThan(a.visibleGrades(user), r)) grades.add(gradeJson(e.getAsJsonObject()));
            JsonObject o = new JsonObject();
            o.add("grades", grades);
            o.addProperty("requestDateTime", now());
            return o;
        }));
        s.on("GET", "contact", a.authed((r, user) -> a.contacts(user, null)));
        s.on("GET", "contact/updated", a.authed((r, user) -> a.contacts(user, r.query.get("newerThan"))));

        s.on("GET", "AuthorizedGuardian", a.authed(a::guardians));
        s.on("POST", "AuthorizedGuardian", a.authed((r, user) -> {
            JsonObject g = r.json().getAsJsonObject().deepCopy();
            g.addProperty("id", s.nextId("authorizedGuardians"));
            g.addProperty("userId", user.get("id").getAsLong());
            g.addProperty("updatedAt", now());
            s.table("authorizedGuardians").add(g);
            return g;
        }));
        s.on("PUT", "AuthorizedGuardian", a.authed((r, user) -> {
            JsonObject body = r.json().getAsJsonObject();
            JsonObject g = body.has("id") ? s.find("authorizedGuardians", "id", body.get("id").getAsLong()) : null;
            if (g == null || g.get("userId").getAsLong() != user.get("id").getAsLong()) return notFound();
            for (String key : body.keySet()) if (!key.equals("userId")) g.add(key, body.get(key));
            g.addProperty("updatedAt", now());
            return g;
        }));
        s.on("DELETE", "AuthorizedGuardian/(\\d+)", a.authed((r, user) ->
                a.remove("authorizedGuardians", r.longGroup(1), "userId", user.get("id").getAsLong())));

        s.on("GET", "externallinks", a.authed((r, user) -> a.ofSchool("externalLinks", user)));
        s.on("POST", "externallinks", a.authed(a::saveExternalLink));
        s.on("DELETE", "externallinks/(\\d+)", a.authed((r, user) ->
                a.remove("externalLinks", r.longGroup(1), "schoolId", user.get("schoolId").getAsLong())));

        s.on("POST", "contactus", a.authed((r, user) -> {
            JsonObject c = r.json().getAsJsonObject().deepCopy();
            c.addProperty("id", s.nextId("contactUs"));
            c.addProperty("userId", user.get("id").getAsLong());
            c.addProperty("createdAt", now());
            s.table("contactUs").add(c);
            return c;
        }));
        s.on("GET", "version", a::version);
        s.on("GET", "summary/(\\d+)-(\\d+)-(\\d+)", a.authed(a::summary));
    }

    /** The OTP last sent to the login that the email or phone number names, or null. */
    static String lastOtp(SchoolServer s, String username) {
        JsonObject login = new AccountRoutes(s).loginByName(username);
        return login == null || !login.has("otp") || login.get("otp").isJsonNull() ? null : login.get("otp").getAsString();
    }

    /** For the other route files: the account a request acts for (session and user-id), or null. */
    static JsonObject user(SchoolServer s, SchoolServer.Request r) {
        AccountRoutes a = new AccountRoutes(s);
        JsonObject login = a.sessionLogin(r);
        return login == null ? null : a.accountOf(login, r.userId);
    }

    /** The children the account sees: a parent's own, a teacher's grades, all of an admin's school. */
    static JsonArray children(SchoolServer s, JsonObject user) {
        return new AccountRoutes(s).visibleChildren(user);
    }

    static String url(SchoolServer s, JsonElement value) {
        return new AccountRoutes(s).url(value);
    }

    static SchoolServer.Reply denied() {
        return unauthorized();
    }

    // ---- sessions

    private SchoolServer.Handler authed(UserHandler handler) {
        return r -> {
            JsonObject login = sessionLogin(r);
            if (login == null) return unauthorized();
            JsonObject user = accountOf(login, r.userId);
            if (user == null) return unauthorized();
            return handler.handle(r, user);
        };
    }

    private String sessionId(SchoolServer.Request r) {
        if (r.authorization == null) return null;
        String value = r.authorization.trim();
        return value.regionMatches(true, 0, "Basic ", 0, 6) ? value.substring(6).trim() : value;
    }

    private JsonObject sessionLogin(SchoolServer.Request r) {
        String id = sessionId(r);
        if (id == null) return null;
        for (JsonElement e : s.table("sessions")) {
            JsonObject session = e.getAsJsonObject();
            if (session.get("id").getAsString().equals(id)) return s.find("logins", "id", session.get("loginId").getAsLong());
        }
        return null;
    }

    /** The account user-id names, if the login owns it; with no user-id, the login's first account. */
    private JsonObject accountOf(JsonObject login, long userId) {
        JsonArray accounts = login.getAsJsonArray("accounts");
        for (JsonElement id : accounts) {
            if (userId == 0 || id.getAsLong() == userId) return s.find("users", "id", id.getAsLong());
        }
        return null;
    }

    private String newSession(JsonObject login) {
        JsonObject session = new JsonObject();
        session.addProperty("id", UUID.randomUUID().toString().replace("-", ""));
        session.addProperty("loginId", login.get("id").getAsLong());
        session.addProperty("createdAt", now());
        s.table("sessions").add(session);
        return session.get("id").getAsString();
    }

    private void dropSession(String id) {
        for (Iterator<JsonElement> it = s.table("sessions").iterator(); it.hasNext(); ) {
            if (it.next().getAsJsonObject().get("id").getAsString().equals(id)) it.remove();
        }
    }

    // ---- login, OTP, password

    private JsonObject loginByName(String username) {
        if (username == null) return null;
        String name = username.trim();
        String digits = name.replaceAll("[^0-9]", "");
        for (JsonElement e : s.table("logins")) {
            JsonObject login = e.getAsJsonObject();
            if (name.contains("@")) {
                if (login.has("email") && login.get("email").getAsString().equalsIgnoreCase(name)) return login;
            } else if (!digits.isEmpty() && login.has("phone")
                    && login.get("phone").getAsString().replaceAll("[^0-9]", "").equals(digits)) {
                return login;
            }
        }
        return null;
    }

    private Object login(SchoolServer.Request r) {
        JsonObject body = r.json().getAsJsonObject();
        JsonObject login = loginByName(string(body, "username"));
        if (login == null || !login.get("password").getAsString().equals(string(body, "password"))) {
            return new SchoolServer.Reply(500, "{\"status\":\"failure\"}");
        }
        if (flag(login, "locked")) return new SchoolServer.Reply(500, "{\"status\":\"accountLocked\"}");
        return authorization(accountOf(login, 0), newSession(login));
    }

    private Object migrate(SchoolServer.Request r) {
        String old = sessionId(r);
        JsonObject login = sessionLogin(r);
        if (login == null && old != null) {
            for (JsonElement e : s.table("logins")) {
                JsonObject l = e.getAsJsonObject();
                if (l.has("legacyToken") && old.equals(l.get("legacyToken").getAsString())) login = l;
            }
            if (login != null) login.remove("legacyToken");
        } else if (login != null) {
            dropSession(old);
        }
        if (login == null) return unauthorized();
        return SchoolServer.GSON.toJson(newSession(login));
    }

    private Object changePassword(SchoolServer.Request r, JsonObject user) {
        String password = string(r.json().getAsJsonObject(), "newPassword");
        if (password == null || password.isEmpty()) return new SchoolServer.Reply(400, "{\"status\":\"failure\"}");
        JsonObject login = sessionLogin(r);
        login.addProperty("password", password);
        dropSession(sessionId(r));
        return authorization(user, newSession(login));
    }

    private Object sendOtp(String username) {
        JsonObject login = loginByName(username);
        if (login == null) return "0";
        login.addProperty("otp", String.valueOf(1000 + random.nextInt(9000)));
        return "1";
    }

    private JsonObject loginWithOtp(JsonObject body) {
        JsonObject login = loginByName(string(body, "UserName"));
        String otp = string(body, "Otp");
        if (login == null || otp == null || !login.has("otp") || !login.get("otp").getAsString().equals(otp.trim())) return null;
        return login;
    }

    private Object verifyOtp(SchoolServer.Request r) {
        return loginWithOtp(r.json().getAsJsonObject()) == null
                ? new SchoolServer.Reply(400, "{\"status\":\"failure\"}") : "{\"status\":\"success\"}";
    }

    private Object resetPassword(SchoolServer.Request r) {
        JsonObject body = r.json().getAsJsonObject();
        JsonObject login = loginWithOtp(body);
        String password = string(body, "Password");
        if (login == null || password == null || password.isEmpty()) return new SchoolServer.Reply(400, "{\"status\":\"failure\"}");
        login.addProperty("password", password);
        login.remove("otp");
        login.remove("locked");
        return authorization(accountOf(login, 0), newSession(login));
    }

    private Object countryConfig(SchoolServer.Request r) {
        String code = r.group(1);
        for (JsonElement e : s.table("countries")) {
            JsonObject c = e.getAsJsonObject();
            if (c.get("isoCode").getAsString().equalsIgnoreCase(code)) return c;
        }
        return notFound();
    }

    // ---- what the app is told about an account

    private JsonObject authorization(JsonObject user, String sessionId) {
        JsonObject school = school(user);
        JsonObject a = new JsonObject();
        a.addProperty("status", "success");
        a.addProperty("userId", user.get("id").getAsLong());
        a.addProperty("role", user.get("role").getAsString());
        JsonObject sc = new JsonObject();
        sc.addProperty("name", school.get("name").getAsString());
        sc.addProperty("logo", url(school.get("logo")));
        sc.add("modules", modules(school));
        a.add("school", sc);
        JsonObject recipient = s.find("users", "id", school.get("defaultRecipientId").getAsLong());
        if (recipient != null) {
            JsonObject d = new JsonObject();
            d.addProperty("id", recipient.get("id").getAsString());
            d.addProperty("firstName", string(recipient, "firstName"));
            d.addProperty("lastName", string(recipient, "lastName"));
            d.addProperty("imageUrl", url(recipient.get("imageUrl")));
            d.addProperty("role", string(recipient, "role"));
            a.add("defaultRecipient", d);
        }
        JsonObject session = new JsonObject();
        session.addProperty("id", sessionId);
        a.add("session", session);
        a.add("allUsers", variants(s.find("logins", "id", user.get("loginId").getAsLong())));
        return a;
    }

    private JsonArray variants(JsonObject login) {
        JsonArray all = new JsonArray();
        for (JsonElement id : login.getAsJsonArray("accounts")) {
            JsonObject user = s.find("users", "id", id.getAsLong());
            JsonObject school = school(user);
            JsonObject v = new JsonObject();
            v.addProperty("id", user.get("id").getAsLong());
            v.addProperty("fullName", (string(user, "firstName") + " " + (user.has("lastName") ? string(user, "lastName") : "")).trim());
            v.addProperty("role", string(user, "role"));
            v.addProperty("instituteName", string(school, "name"));
            v.addProperty("imageUrl", url(user.get("imageUrl")));
            v.addProperty("instituteLogo", url(school.get("logo")));
            all.add(v);
        }
        return all;
    }

    private JsonObject userResponse(JsonObject user) {
        JsonObject u = new JsonObject();
        for (String key : new String[]{"id", "firstName", "lastName", "role", "email", "dateOfBirth", "phone", "address", "ignoreRoles", "isCollege"}) {
            if (user.has(key)) u.add(key, user.get(key));
        }
        if (!u.has("ignoreRoles")) u.add("ignoreRoles", new JsonArray());
        u.addProperty("imageUrl", url(user.get("imageUrl")));
        u.addProperty("largeImageUrl", url(user.get("imageUrl")));
        u.add("children", "user".equals(string(user, "role")) ? childrenJson(visibleChildren(user)) : new JsonArray());
        u.add("modules", modules(school(user)));
        if (!u.has("isCollege")) u.addProperty("isCollege", flag(school(user), "isCollege"));
        JsonArray permissions = new JsonArray();
        for (JsonElement e : s.table("roles")) {
            if (e.getAsJsonObject().get("role").getAsString().equals(string(user, "role"))) {
                permissions = e.getAsJsonObject().getAsJsonArray("permissions");
            }
        }
        u.add("permissions", permissions);
        u.add("academicYears", ofSchool("academicYears", user));
        return u;
    }

    private Object updateUser(SchoolServer.Request r, JsonObject user) {
        JsonObject body = r.json().getAsJsonObject();
        JsonObject target = user;
        if (body.has("id") && body.get("id").getAsLong() != 0) {
            target = accountOf(sessionLogin(r), body.get("id").getAsLong());
            if (target == null) return notFound();
        }
        for (String key : new String[]{"deviceOsVersion", "deviceToken", "deviceType", "deviceUniqueId", "location"}) {
            if (body.has(key)) target.add(key, body.get(key));
        }
        if (body.has("photo") && body.get("photo").isJsonObject()) {
            target.addProperty("imageUrl", storePhoto("user-" + target.get("id").getAsLong(), body.getAsJsonObject("photo")));
        }
        target.addProperty("updatedAt", now());
        return userResponse(target);
    }

    private Object childrenProfile(SchoolServer.Request r, JsonObject user) {
        JsonArray updated = new JsonArray();
        for (JsonElement e : r.json().getAsJsonObject().getAsJsonArray("children")) {
            JsonObject sent = e.getAsJsonObject();
            JsonObject child = visibleChild(user, sent.get("id").getAsLong());
            if (child == null) return notFound();
            if (sent.has("photo") && sent.get("photo").isJsonObject()) {
                child.addProperty("imageUrl", storePhoto("child-" + child.get("id").getAsLong(), sent.getAsJsonObject("photo")));
            }
            child.addProperty("updatedAt", now());
            updated.add(child);
        }
        return childrenJson(updated);
    }

    /** Keeps the photo among the server's files and answers its path. */
    private String storePhoto(String prefix, JsonObject photo) {
        byte[] bytes = Base64.getMimeDecoder().decode(photo.get("stream").getAsString());
        String mime = photo.has("mimeType") ? photo.get("mimeType").getAsString() : "image/jpeg";
        long id = s.nextId("files");
        JsonObject file = new JsonObject();
        file.addProperty("id", id);
        file.addProperty("name", prefix + "-" + id + (mime.contains("png") ? ".png" : ".jpg"));
        file.addProperty("mimeType", mime);
        file.addProperty("stream", Base64.getEncoder().encodeToString(bytes));
        s.table("files").add(file);
        return "/files/" + file.get("name").getAsString();
    }

    private Object file(SchoolServer.Request r) {
        for (JsonElement e : s.table("files")) {
            JsonObject f = e.getAsJsonObject();
            if (f.get("name").getAsString().equals(r.group(1))) {
                return new SchoolServer.Reply(Base64.getMimeDecoder().decode(f.get("stream").getAsString()), f.get("mimeType").getAsString());
            }
        }
        return notFound();
    }

    // ---- children, grades, contacts

    private JsonArray visibleChildren(JsonObject user) {
        JsonArray children = new JsonArray();
        String role = string(user, "role");
        long id = user.get("id").getAsLong();
        for (JsonElement e : s.table("children")) {
            JsonObject child = e.getAsJsonObject();
            JsonObject grade = s.find("grades", "id", child.get("gradeId").getAsLong());
            if (grade == null || grade.get("schoolId").getAsLong() != user.get("schoolId").getAsLong()) continue;
            boolean visible;
            if ("user".equals(role)) visible = child.has("parentId") && child.get("parentId").getAsLong() == id;
            else if ("teacher".equals(role)) visible = contains(grade.getAsJsonArray("teacherIds"), id);
            else visible = true;
            if (visible) children.add(child);
        }
        return children;
    }

    private JsonObject visibleChild(JsonObject user, long childId) {
        for (JsonElement e : visibleChildren(user)) {
            if (e.getAsJsonObject().get("id").getAsLong() == childId) return e.getAsJsonObject();
        }
        return null;
    }

    private Object childrenById(SchoolServer.Request r, JsonObject user) {
        JsonArray found = new JsonArray();
        JsonElement ids = r.json();
        if (ids.isJsonArray()) {
            for (JsonElement id : ids.getAsJsonArray()) {
                JsonObject child = visibleChild(user, id.getAsLong());
                if (child != null) found.add(child);
            }
        }
        return childrenJson(found);
    }

    private JsonArray childrenJson(JsonArray children) {
        JsonArray out = new JsonArray();
        for (JsonElement e : children) {
            JsonObject child = e.getAsJsonObject();
            JsonObject c = new JsonObject();
            for (String key : child.keySet()) {
                if (!key.equals("gradeId") && !key.equals("parentId") && !key.equals("daycare") && !key.equals("updatedAt")) c.add(key, child.get(key));
            }
            if (!c.has("fullName")) c.addProperty("fullName", (string(child, "firstName") + " " + (child.has("lastName") ? string(child, "lastName") : "")).trim());
            c.addProperty("imageUrl", url(child.get("imageUrl")));
            c.add("grade", gradeJson(s.find("grades", "id", child.get("gradeId").getAsLong())));
            JsonObject parent = child.has("parentId") ? s.find("users", "id", child.get("parentId").getAsLong()) : null;
            if (parent != null) {
                JsonObject p = new JsonObject();
                p.addProperty("firstName", string(parent, "firstName"));
                p.addProperty("lastName", string(parent, "lastName"));
                c.add("parent", p);
            }
            out.add(c);
        }
        return out;
    }

    private JsonArray visibleGrades(JsonObject user) {
        JsonArray grades = new JsonArray();
        long id = user.get("id").getAsLong();
        for (JsonElement e : ofSchool("grades", user)) {
            JsonObject grade = e.getAsJsonObject();
            if (!"teacher".equals(string(user, "role")) || contains(grade.getAsJsonArray("teacherIds"), id)) grades.add(grade);
        }
        return grades;
    }

    private static JsonObject gradeJson(JsonObject grade) {
        JsonObject g = new JsonObject();
        g.add("id", grade.get("id"));
        g.add("name", grade.get("name"));
        g.add("sectionName", grade.get("sectionName"));
        return g;
    }

    /** Parents see the school's staff; staff see every other account of the school. */
    private JsonObject contacts(JsonObject user, String newerThan) {
        boolean parent = "user".equals(string(user, "role"));
        JsonArray contacts = new JsonArray();
        for (JsonElement e : ofSchool("users", user)) {
            JsonObject other = e.getAsJsonObject();
            if (other.get("id").getAsLong() == user.get("id").getAsLong()) continue;
            if (parent && "user".equals(string(other, "role"))) continue;
            if (newerThan != null && !updatedAfter(other, newerThan)) continue;
            JsonObject c = new JsonObject();
            for (String key : new String[]{"id", "firstName", "lastName", "role", "email", "phone"}) {
                if (other.has(key)) c.add(key, other.get(key));
            }
            c.addProperty("imageUrl", url(other.get("imageUrl")));
            if ("user".equals(string(other, "role"))) c.add("children", childrenJson(visibleChildren(other)));
            contacts.add(c);
        }
        JsonArray tags = new JsonArray();
        for (JsonElement e : ofSchool("contactGroups", user)) {
            JsonObject group = e.getAsJsonObject();
            if (group.has("ownerIds") && !contains(group.getAsJsonArray("ownerIds"), user.get("id").getAsLong())) continue;
            if (newerThan != null && !updatedAfter(group, newerThan)) continue;
            JsonObject t = new JsonObject();
            t.addProperty("id", group.get("id").getAsString());
            t.add("name", group.get("name"));
            JsonArray members = new JsonArray();
            for (JsonElement m : group.getAsJsonArray("memberIds")) {
                JsonObject member = s.find("users", "id", m.getAsLong());
                JsonObject mj = new JsonObject();
                mj.addProperty("id", member.get("id").getAsString());
                mj.addProperty("firstName", string(member, "firstName"));
                mj.addProperty("lastName", string(member, "lastName"));
                mj.addProperty("imageUrl", url(member.get("imageUrl")));
                mj.addProperty("role", string(member, "role"));
                members.add(mj);
            }
            t.add("members", members);
            tags.add(t);
        }
        JsonObject o = new JsonObject();
        o.add("contacts", contacts);
        o.add("tags", tags);
        o.addProperty("requestDateTime", now());
        return o;
    }

    // ---- guardians, links, version

    private Object guardians(SchoolServer.Request r, JsonObject user) {
        JsonArray out = new JsonArray();
        String childId = r.query.get("childId");
        JsonObject child = childId == null ? null : visibleChild(user, Long.parseLong(childId));
        if (childId != null && child == null) return out;
        for (JsonElement e : s.table("authorizedGuardians")) {
            JsonObject g = e.getAsJsonObject();
            long owner = g.get("userId").getAsLong();
            if (child == null ? owner == user.get("id").getAsLong()
                    : (g.has("childId") && g.get("childId").getAsLong() == child.get("id").getAsLong())
                    || (child.has("parentId") && child.get("parentId").getAsLong() == owner)) {
                out.add(g);
            }
        }
        return out;
    }

    private Object saveExternalLink(SchoolServer.Request r, JsonObject user) {
        JsonObject body = r.json().getAsJsonObject();
        JsonObject link;
        if (body.has("id") && !body.get("id").isJsonNull() && body.get("id").getAsLong() != 0) {
            link = s.find("externalLinks", "id", body.get("id").getAsLong());
            if (link == null || link.get("schoolId").getAsLong() != user.get("schoolId").getAsLong()) return notFound();
        } else {
            link = new JsonObject();
            link.addProperty("id", s.nextId("externalLinks"));
            link.add("schoolId", user.get("schoolId"));
            s.table("externalLinks").add(link);
        }
        link.add("link", body.get("link"));
        link.add("description", body.get("description"));
        return link;
    }

    private Object remove(String table, long id, String ownerField, long owner) {
        for (Iterator<JsonElement> it = s.table(table).iterator(); it.hasNext(); ) {
            JsonObject o = it.next().getAsJsonObject();
            if (o.get("id").getAsLong() == id && o.get(ownerField).getAsLong() == owner) {
                it.remove();
                return o;
            }
        }
        return notFound();
    }

    /** Answers true when the version the app sends (query or header "version") is older than the latest. */
    private Object version(SchoolServer.Request r) {
        String sent = r.query.get("version");
        if (sent == null) sent = r.headers.getFirst("version");
        String latest = s.data.getAsJsonObject("app").get("latestVersion").getAsString();
        return String.valueOf(sent != null && compareVersions(sent, latest) < 0);
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    // ---- summary

    private Object summary(SchoolServer.Request r, JsonObject user) {
        String date = String.format("%04d-%02d-%02d", Integer.parseInt(r.group(1)), Integer.parseInt(r.group(2)), Integer.parseInt(r.group(3)));
        long id = user.get("id").getAsLong();
        long schoolId = user.get("schoolId").getAsLong();
        JsonArray children = visibleChildren(user);

        int unread = 0;
        for (JsonElement e : s.table("messages")) {
            JsonObject m = e.getAsJsonObject();
            if (contains(m.getAsJsonArray("toIds"), id) && !contains(m.getAsJsonArray("readBy"), id)) unread++;
        }
        int notices = 0;
        for (JsonElement e : s.table("notices")) {
            JsonObject n = e.getAsJsonObject();
            if (n.get("schoolId").getAsLong() == schoolId && (!n.has("toIds") || contains(n.getAsJsonArray("toIds"), id))
                    && !contains(n.getAsJsonArray("readBy"), id)) notices++;
        }
        int events = 0;
        for (JsonElement e : s.table("events")) {
            JsonObject ev = e.getAsJsonObject();
            if (ev.get("schoolId").getAsLong() == schoolId && (!ev.has("toIds") || contains(ev.getAsJsonArray("toIds"), id))
                    && string(ev, "start").substring(0, 10).compareTo(date) >= 0) events++;
        }
        int reports = 0, present = 0;
        for (JsonElement e : s.table("daycareReports")) {
            JsonObject d = e.getAsJsonObject();
            if (date.equals(day(d, "date")) && has(children, d.get("childId").getAsLong())) reports++;
        }
        for (JsonElement e : s.table("attendance")) {
            JsonObject a = e.getAsJsonObject();
            if (date.equals(day(a, "date")) && "present".equals(string(a, "status")) && has(children, a.get("childId").getAsLong())) present++;
        }
        int staff = 0, staffPresent = 0;
        for (JsonElement e : ofSchool("users", user)) {
            if (!"user".equals(string(e.getAsJsonObject(), "role"))) staff++;
        }
        for (JsonElement e : s.table("staffAttendance")) {
            JsonObject a = e.getAsJsonObject();
            JsonObject who = s.find("users", "id", a.get("userId").getAsLong());
            if (who != null && who.get("schoolId").getAsLong() == schoolId && date.equals(day(a, "date"))
                    && "present".equals(string(a, "status"))) staffPresent++;
        }
        int trips = 0;
        for (JsonElement e : s.table("trips")) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("schoolId").getAsLong() == schoolId && date.equals(day(t, "date"))) trips++;
        }

        JsonObject o = new JsonObject();
        o.addProperty("unreadMessages", unread);
        o.addProperty("channelMessages", notices);
        o.addProperty("events", events);
        o.addProperty("daycareReports", reports);
        JsonObject attendances = new JsonObject();
        attendances.addProperty("totalPresent", present);
        attendances.addProperty("allStudents", children.size());
        o.add("attendances", attendances);
        JsonObject staffAttendances = new JsonObject();
        staffAttendances.addProperty("totalPresent", staffPresent);
        staffAttendances.addProperty("allStaff", staff);
        o.add("staffAttendances", staffAttendances);
        JsonObject tracker = new JsonObject();
        tracker.addProperty("trips", trips);
        o.add("tracker", tracker);
        return o;
    }

    // ---- small helpers

    private JsonObject school(JsonObject user) {
        return s.find("schools", "id", user.get("schoolId").getAsLong());
    }

    private JsonArray modules(JsonObject school) {
        JsonArray modules = new JsonArray();
        for (JsonElement key : school.getAsJsonArray("modules")) {
            JsonObject m = new JsonObject();
            m.add("key", key);
            modules.add(m);
        }
        return modules;
    }

    private JsonArray ofSchool(String table, JsonObject user) {
        JsonArray out = new JsonArray();
        for (JsonElement e : s.table(table)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("schoolId") && o.get("schoolId").getAsLong() == user.get("schoolId").getAsLong()) out.add(o);
        }
        return out;
    }

    private JsonArray newerThan(JsonArray items, SchoolServer.Request r) {
        String since = r.query.get("newerThan");
        if (since == null || since.isEmpty()) return items;
        JsonArray out = new JsonArray();
        for (JsonElement e : items) if (updatedAfter(e.getAsJsonObject(), since)) out.add(e);
        return out;
    }

    private static boolean updatedAfter(JsonObject o, String since) {
        return o.has("updatedAt") && o.get("updatedAt").getAsString().compareTo(since) > 0;
    }

    /** A path in the data ("/files/x.png") becomes a URL on this server; full URLs stay. */
    private String url(JsonElement value) {
        if (value == null || value.isJsonNull()) return null;
        String v = value.getAsString();
        return v.startsWith("/") ? s.origin() + "/api" + v : v;
    }

    private static String string(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : null;
    }

    private static boolean flag(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }

    private static String day(JsonObject o, String key) {
        String v = string(o, key);
        return v == null || v.length() < 10 ? v : v.substring(0, 10);
    }

    private static boolean contains(JsonArray ids, long id) {
        if (ids == null) return false;
        for (JsonElement e : ids) if (e.getAsLong() == id) return true;
        return false;
    }

    private static boolean has(JsonArray objects, long id) {
        for (JsonElement e : objects) if (e.getAsJsonObject().get("id").getAsLong() == id) return true;
        return false;
    }

    private static long lastStamp;

    /** The time to the millisecond; no two calls give the same stamp, so the time cursors that clients send back never drop a row. */
    static synchronized String now() {
        lastStamp = Math.max(lastStamp + 1, System.currentTimeMillis());
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(lastStamp));
    }

    private static SchoolServer.Reply unauthorized() {
        return new SchoolServer.Reply(401, "{\"message\":\"Authorization has been denied for this request.\"}");
    }

    private static SchoolServer.Reply notFound() {
        return new SchoolServer.Reply(404, "");
    }
}
