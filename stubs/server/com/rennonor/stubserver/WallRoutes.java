// Stand-in for the school server's messaging side: the message wall (threads of messages between
// a sender and recipients or a contact group), replies, read receipts, media, approvals of
// threads and broadcasts, the noticeboard channels and their notices (approvals, views, read
// marks) and each user's notifications.
package com.rennonor.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import static com.rennonor.stubserver.SchoolRoutes.*;

final class WallRoutes {

    private static final int PAGE = 20;

    private final SchoolServer s;

    private WallRoutes(SchoolServer s) {
        this.s = s;
    }

    static void register(SchoolServer s) {
        WallRoutes w = new WallRoutes(s);

        s.on("GET", "wall", authed(s, (r, user) -> w.page(r, user, w.wallOf(user, t -> w.participant(t, id(user))), PAGE)));
        s.on("GET", "wall/channelMessageId/(\\d+)/(\\d+)", authed(s, (r, user) ->
                w.page(r, user, w.wallOf(user, t -> num(t, "channelMessageId") == r.longGroup(1)), (int) r.longGroup(2))));
        s.on("GET", "wall/all/newerThan/(-?\\d+)/(\\d+)", authed(s, (r, user) ->
                w.reviewList(user, "pendingApproval", r.longGroup(1), (int) r.longGroup(2))));
        s.on("GET", "wall/(approved|rejected)/newerThan/(-?\\d+)", authed(s, (r, user) ->
                w.reviewList(user, r.group(1), r.longGroup(2), Integer.MAX_VALUE)));
        s.on("GET", "thread/(\\d+)", authed(s, w::thread));
        s.on("DELETE", "thread", authed(s, w::deleteThread));
        s.on("POST", "message", authed(s, w::newThread));
        s.on("POST", "thread/(\\d+)/message", authed(s, w::reply));
        s.on("POST", "message/read/(\\d+)", authed(s, w::read));
        s.on("GET", "media/message/(\\d+)", authed(s, w::media));

        s.on("POST", "thread/approve/(\\d+)", authed(s, (r, user) -> w.review(user, w.threads("id", r.longGroup(1)), true, null)));
        s.on("POST", "thread/reject/?", authed(s, (r, user) -> w.reviewBody(r, user, "id", false)));
        s.on("POST", "message/approve/(\\d+)", authed(s, (r, user) -> w.review(user, w.threadsOfMessage(r.longGroup(1)), true, null)));
        s.on("POST", "message/reject/?", authed(s, (r, user) -> w.reviewBody(r, user, "messageId", false)));
        s.on("POST", "message/broadcast/approve/(\\d+)", authed(s, (r, user) -> w.review(user, w.threads("broadcastId", r.longGroup(1)), true, null)));
        s.on("POST", "message/broadcast/reject/?", authed(s, (r, user) -> w.reviewBody(r, user, "broadcastId", false)));
        s.on("POST", "message/edit/?", authed(s, (r, user) -> {
            JsonObject body = r.json().getAsJsonObject();
            JsonObject m = s.find("messages", "id", num(body, "id"));
            return w.edit(user, m == null ? new ArrayList<>() : w.threads("id", num(m, "threadId")), m, str(body, "text"));
        }));
        s.on("POST", "message/broadcast/edit/?", authed(s, (r, user) -> {
            JsonObject body = r.json().getAsJsonObject();
            return w.edit(user, w.threads("broadcastId", num(body, "broadcastId")), null, str(body, "text"));
        }));
        s.on("POST", "thread/close/(\\d+)", authed(s, w::closeThread));

        s.on("GET", "channels", authed(s, w::channels));
        s.on("POST", "(?i:channelMessages)/multiple", authed(s, w::postNotice));
        s.on("GET", "(?i:channelMessages)/(\\d+)/(newerThan|olderThan)/(\\d+)", authed(s, w::channelNotices));
        s.on("GET", "(?i:channelMessages)/All/newerThan/(-?\\d+|null)(?:/(\\d+))?", authed(s, (r, user) ->
                w.noticeList(user, n -> w.readable(n, user) && !"rejected".equals(str(n, "status")), r.group(1), r.match.group(2))));
        s.on("GET", "(?i:channelMessages)/Pending/?", authed(s, (r, user) ->
                w.noticeList(user, n -> "pendingApproval".equals(str(n, "status")) && w.reviewable(n, user), null, null)));
        s.on("GET", "(?i:channelMessages)/(Approved|Rejected)/?(?:ChannelMessages/All/newerThan/(-?\\d+|null)/(\\d+))?", authed(s, (r, user) -> {
            String status = r.group(1).equals("Approved") ? "approved" : "rejected";
            return w.noticeList(user, n -> status.equals(str(n, "status")) && n.has("reviewedBy") && w.reviewable(n, user),
                    r.match.group(2), r.match.group(3));
        }));
        s.on("POST", "(?i:channelMessages)/Approve/(\\d+)", authed(s, (r, user) -> w.reviewNotice(user, r.longGroup(1), true, null)));
        s.on("POST", "(?i:channelMessages)/Reject/?", authed(s, (r, user) -> {
            JsonObject body = r.json().getAsJsonObject();
            return w.reviewNotice(user, num(body, "id"), false, str(body, "reason"));
        }));
        s.on("POST", "(?i:channelMessages)/Edit/?", authed(s, w::editNotice));
        s.on("GET", "ChannelMessageState/(\\d+)", authed(s, w::views));
        s.on("POST", "ChannelMessageState/MarkAsRead", authed(s, w::markAsRead));

        s.on("GET", "notifications", authed(s, (r, user) -> w.notifications(r, user, n -> true, false)));
        s.on("GET", "notifications/newerThan/(\\d+)", authed(s, (r, user) -> w.notifications(r, user, n -> num(n, "id") > r.longGroup(1), true)));
        s.on("GET", "notifications/olderThan/(\\d+)", authed(s, (r, user) -> w.notifications(r, user, n -> num(n, "id") < r.longGroup(1), false)));
    }

    /** Adds a notification for the user; the notifications list serves it. */
    static void notify(SchoolServer s, long userId, String type, String text) {
        JsonObject n = new JsonObject();
        n.addProperty("id", s.nextId("notifications"));
        n.addProperty("userId", userId);
        n.addProperty("type", type);
        n.addProperty("text", text);
        n.addProperty("timestamp", AccountRoutes.now());
        s.table("notifications").add(n);
    }

    // ---- threads and who sees them

    private boolean participant(JsonObject t, long userId) {
        return num(t, "createdBy") == userId || contains(t.getAsJsonArray("recipientIds"), userId);
    }

    /** Participants see approved threads, the sender his own; approvers and the notice's author (for homework replies) may open any. */
    private boolean canOpen(JsonObject t, JsonObject user) {
        if (t == null || num(t, "schoolId") != num(user, "schoolId")) return false;
        if (num(t, "createdBy") == id(user) || isApprover(user)) return true;
        if (contains(t.getAsJsonArray("recipientIds"), id(user))) return "approved".equals(str(t, "status"));
        JsonObject notice = s.find("notices", "id", num(t, "channelMessageId"));
        return notice != null && num(notice, "createdBy") == id(user) && "approved".equals(str(t, "status"));
    }

    private List<JsonObject> threads(String field, long value) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : s.table("threads")) {
            if (value != 0 && num(e.getAsJsonObject(), field) == value) out.add(e.getAsJsonObject());
        }
        return out;
    }

    private List<JsonObject> threadsOfMessage(long messageId) {
        JsonObject m = s.find("messages", "id", messageId);
        return m == null ? new ArrayList<>() : threads("id", num(m, "threadId"));
    }

    private List<JsonObject> messagesOf(JsonObject thread) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : s.table("messages")) {
            if (num(e.getAsJsonObject(), "threadId") == id(thread)) out.add(e.getAsJsonObject());
        }
        return out;
    }

    /** The messages (newest first) of the threads the user may open and the filter keeps. */
    private List<JsonObject> wallOf(JsonObject user, Predicate<JsonObject> filter) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : s.table("messages")) {
            JsonObject m = e.getAsJsonObject();
            JsonObject t = s.find("threads", "id", num(m, "threadId"));
            if (t != null && filter.test(t) && canOpen(t, user)) out.add(m);
        }
        out.sort(Comparator.comparingLong((JsonObject m) -> num(m, "id")).reversed());
        return out;
    }

    /** ?olderThan=id, ?newerThanDateTime=, ?olderThanDateTime= or ?limit=; threads the user deleted come only as deleted. */
    private Object page(SchoolServer.Request r, JsonObject user, List<JsonObject> messages, int pageSize) {
        String olderThan = r.query.get("olderThan"), newer = r.query.get("newerThanDateTime"), olderTime = r.query.get("olderThanDateTime");
        int limit = r.query.containsKey("limit") ? (int) parseLong(r.query.get("limit")) : pageSize;
        List<JsonObject> page = new ArrayList<>();
        for (JsonObject m : messages) {
            boolean deleted = contains(s.find("threads", "id", num(m, "threadId")).getAsJsonArray("deletedFor"), id(user));
            if (newer != null) {
                if (str(m, "updatedAt").compareTo(newer) >= 0) page.add(m);
                continue;
            }
            if (deleted || (olderThan != null && num(m, "id") >= parseLong(olderThan))
                    || (olderTime != null && str(m, "createdAt").compareTo(olderTime) >= 0)) continue;
            if (page.size() < limit) page.add(m);
        }
        JsonArray walls = new JsonArray();
        long oldest = 0, newest = 0;
        String oldestTime = null;
        for (JsonObject m : page) {
            walls.add(wallJson(m, user));
            oldest = oldest == 0 ? num(m, "id") : Math.min(oldest, num(m, "id"));
            newest = Math.max(newest, num(m, "id"));
            if (oldestTime == null || str(m, "createdAt").compareTo(oldestTime) < 0) oldestTime = str(m, "createdAt");
        }
        JsonObject o = new JsonObject();
        o.add("wallResponses", walls);
        o.addProperty("olderThanId", oldest);
        o.addProperty("newerThanId", newest);
        o.addProperty("requestDateTime", AccountRoutes.now());
        if (oldestTime != null && newer == null) o.addProperty("olderThanDateTime", oldestTime);
        return o;
    }

    private JsonObject wallJson(JsonObject m, JsonObject user) {
        JsonObject t = s.find("threads", "id", num(m, "threadId"));
        long me = id(user);
        JsonObject w = new JsonObject();
        w.addProperty("id", num(m, "id"));
        w.addProperty("threadId", id(t));
        w.add("createdBy", person(num(m, "fromId")));
        w.addProperty("timestamp", str(m, "createdAt"));
        JsonObject schedule = new JsonObject();
        schedule.addProperty("deliverOn", str(m, "createdAt"));
        w.add("schedule", schedule);
        w.addProperty("read", num(m, "fromId") == me || contains(m.getAsJsonArray("readBy"), me));
        w.addProperty("owned", num(m, "fromId") == me);
        w.addProperty("delivered", true);
        w.addProperty("messageType", str(m, "messageType"));
        w.addProperty("text", str(m, "text"));
        if (m.has("mediaKey")) {
            JsonArray keys = new JsonArray();
            JsonObject key = new JsonObject();
            key.addProperty("key", str(m, "mediaKey"));
            keys.add(key);
            w.add("mediaKeys", keys);
        }
        w.addProperty("tagName", str(t, "tagName"));
        w.addProperty("broadcastId", num(t, "broadcastId"));
        w.addProperty("threadStatus", str(t, "threadStatus"));
        JsonArray recipients = new JsonArray();
        for (JsonElement id : t.getAsJsonArray("recipientIds")) recipients.add(contact(s, s.find("users", "id", id.getAsLong())));
        w.add("recipients", recipients);
        w.addProperty("status", str(t, "status"));
        w.addProperty("deleted", contains(t.getAsJsonArray("deletedFor"), me));
        return w;
    }

    private JsonObject person(long userId) {
        return contact(s, s.find("users", "id", userId));
    }

    /** {"messages":[WallResponse]} of a thread, oldest first. */
    private Object thread(SchoolServer.Request r, JsonObject user) {
        JsonObject t = s.find("threads", "id", r.longGroup(1));
        if (!canOpen(t, user)) return notFound();
        long me = id(user);
        boolean pending = "pendingApproval".equals(str(t, "status"));
        JsonArray out = new JsonArray();
        List<JsonObject> messages = messagesOf(t);
        messages.sort(Comparator.comparingLong(m -> num(m, "id")));
        for (JsonObject m : messages) {
            JsonObject o = new JsonObject();
            o.addProperty("id", num(m, "id"));
            o.addProperty("threadId", id(t));
            o.addProperty("threadStatus", str(t, "threadStatus"));
            o.addProperty("text", str(m, "text"));
            o.addProperty("messageType", str(m, "messageType"));
            o.addProperty("timestamp", str(m, "createdAt"));
            o.addProperty("deliver", true);
            o.addProperty("canEdit", pending && (isApprover(user) || num(m, "fromId") == me));
            o.addProperty("messageStatus", "0");
            o.addProperty("isRead", num(m, "fromId") == me || contains(m.getAsJsonArray("readBy"), me));
            JsonArray to = m.getAsJsonArray("toIds");
            boolean seen = num(m, "fromId") == me && to.size() > 0;
            for (JsonElement id : to) seen &= contains(m.getAsJsonArray("readBy"), id.getAsLong());
            o.addProperty("seen", seen);
            o.add("createdBy", person(num(m, "fromId")));
            out.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("messages", out);
        return o;
    }

    /** NewMessage: one thread to the recipients, or with tags (contact groups) one thread per member under a broadcast id. */
    private Object newThread(SchoolServer.Request r, JsonObject user) {
        JsonObject body = r.json().getAsJsonObject();
        JsonArray recipients = new JsonArray();
        if (body.has("recipients") && body.get("recipients").isJsonArray()) {
            for (JsonElement e : body.getAsJsonArray("recipients")) {
                if (e.getAsLong() != id(user) && schoolUser(s, user, e.getAsLong()) != null) addOnce(recipients, e.getAsLong());
            }
        }
        if (recipients.size() == 0) return new SchoolServer.Reply(400, "{\"message\":\"no recipients\"}");
        JsonObject group = null;
        if (body.has("tags") && body.get("tags").isJsonArray() && body.getAsJsonArray("tags").size() > 0) {
            group = s.find("contactGroups", "id", body.getAsJsonArray("tags").get(0).getAsLong());
        }
        String status = needsApproval(user, s.find("users", "id", recipients.get(0).getAsLong())) ? "pendingApproval" : "approved";
        List<JsonArray> audiences = new ArrayList<>();
        if (group == null) {
            audiences.add(recipients);
        } else {
            for (JsonElement id : recipients) {
                JsonArray one = new JsonArray();
                one.add(id);
                audiences.add(one);
            }
        }
        long broadcastId = 0;
        if (group != null) {
            for (JsonElement e : s.table("threads")) broadcastId = Math.max(broadcastId, num(e.getAsJsonObject(), "broadcastId"));
            broadcastId++;
        }
        JsonArray answer = new JsonArray();
        for (JsonArray to : audiences) {
            JsonObject t = new JsonObject();
            t.addProperty("id", s.nextId("threads"));
            t.add("schoolId", user.get("schoolId"));
            t.addProperty("createdBy", id(user));
            t.add("recipientIds", to);
            t.addProperty("broadcastId", broadcastId);
            if (group != null) t.add("tagName", group.get("name"));
            t.addProperty("status", status);
            t.addProperty("threadStatus", "open");
            if (body.has("category") && !body.get("category").isJsonNull()) t.add("category", body.get("category"));
            t.addProperty("channelMessageId", num(body, "channelMessageId"));
            t.addProperty("childId", parseLong(r.query.get("childId")));
            t.add("deletedFor", new JsonArray());
            t.addProperty("createdAt", AccountRoutes.now());
            s.table("threads").add(t);
            String type = str(body, "messageType");
            JsonArray media = body.has("media") && body.get("media").isJsonArray() ? body.getAsJsonArray("media") : new JsonArray();
            if (media.size() == 0) {
                answer.add(answer(addMessage(t, user, type, str(body, "text"), null, null)));
            }
            for (JsonElement e : media) {
                answer.add(answer(addMessage(t, user, type, str(body, "text"), e.getAsJsonObject(), str(e.getAsJsonObject(), "key"))));
            }
        }
        return answer;
    }

    private JsonObject answer(JsonObject m) {
        JsonObject o = new JsonObject();
        o.addProperty("messageId", num(m, "id"));
        o.addProperty("threadId", num(m, "threadId"));
        return o;
    }

    /** A teacher's thread waits for approval with module G7W64J, or with EURO73 when it goes to a parent. */
    private boolean needsApproval(JsonObject user, JsonObject firstRecipient) {
        if (!"teacher".equals(role(user))) return false;
        if (hasModule(s, user, "EURO73")) return firstRecipient == null || "user".equals(role(firstRecipient));
        return hasModule(s, user, "G7W64J");
    }

    /** Stores a message; its recipients (toIds) are set once the thread is approved. */
    private JsonObject addMessage(JsonObject t, JsonObject user, String type, String text, JsonObject media, String key) {
        JsonObject m = new JsonObject();
        m.addProperty("id", s.nextId("messages"));
        m.addProperty("threadId", id(t));
        m.addProperty("fromId", id(user));
        m.addProperty("messageType", type == null ? "text/plain" : type);
        m.addProperty("text", text);
        if (media != null) {
            String mime = str(media, "mimeType") != null ? str(media, "mimeType") : type;
            m.addProperty("file", storeFile(s, "message-" + num(m, "id"), "media." + (mime == null ? "bin" : mime.substring(mime.indexOf('/') + 1)), mime, str(media, "stream")));
            if (key != null) m.addProperty("mediaKey", key);
        }
        m.add("toIds", new JsonArray());
        m.add("readBy", new JsonArray());
        m.addProperty("createdAt", AccountRoutes.now());
        m.addProperty("updatedAt", AccountRoutes.now());
        s.table("messages").add(m);
        t.add("deletedFor", new JsonArray());
        if ("approved".equals(str(t, "status"))) deliver(t, m);
        return m;
    }

    private void deliver(JsonObject t, JsonObject m) {
        JsonArray to = new JsonArray();
        if (num(t, "createdBy") != num(m, "fromId")) to.add(num(t, "createdBy"));
        for (JsonElement id : t.getAsJsonArray("recipientIds")) if (id.getAsLong() != num(m, "fromId")) addOnce(to, id.getAsLong());
        m.add("toIds", to);
        m.addProperty("updatedAt", AccountRoutes.now());
        JsonObject from = s.find("users", "id", num(m, "fromId"));
        for (JsonElement id : to) notify(s, id.getAsLong(), "message", "New message from " + name(from));
    }

    /** Body {"id","threadId","localMsgId","messageType","text"|"media":{"stream","mimeType"}}; answers {"messageId","delivered"}. */
    private Object reply(SchoolServer.Request r, JsonObject user) {
        JsonObject t = s.find("threads", "id", r.longGroup(1));
        if (!canOpen(t, user)) return notFound();
        if ("closed".equals(str(t, "threadStatus")) || "rejected".equals(str(t, "status"))) return new SchoolServer.Reply(409, "{\"message\":\"thread closed\"}");
        if (!participant(t, id(user))) t.getAsJsonArray("recipientIds").add(id(user));
        JsonObject body = r.json().getAsJsonObject();
        JsonObject media = body.has("media") && body.get("media").isJsonObject() ? body.getAsJsonObject("media") : null;
        JsonObject m = addMessage(t, user, str(body, "messageType"), str(body, "text"), media, null);
        JsonObject o = new JsonObject();
        o.addProperty("messageId", num(m, "id"));
        o.addProperty("delivered", true);
        return o;
    }

    private Object read(SchoolServer.Request r, JsonObject user) {
        JsonObject m = s.find("messages", "id", r.longGroup(1));
        if (m == null || !canOpen(s.find("threads", "id", num(m, "threadId")), user)) return notFound();
        if (num(m, "fromId") != id(user) && !contains(m.getAsJsonArray("readBy"), id(user))) {
            m.getAsJsonArray("readBy").add(id(user));
            m.addProperty("updatedAt", AccountRoutes.now());
        }
        return "{\"messageId\":" + num(m, "id") + ",\"read\":true}";
    }

    private Object media(SchoolServer.Request r, JsonObject user) {
        JsonObject m = s.find("messages", "id", r.longGroup(1));
        if (m == null || !canOpen(s.find("threads", "id", num(m, "threadId")), user)) return notFound();
        JsonObject f = file(s, str(m, "file"));
        if (f == null) return notFound();
        return new SchoolServer.Reply(Base64.getDecoder().decode(str(f, "stream")), str(f, "mimeType"));
    }

    /** DELETE thread?id= hides the thread from this user's wall. */
    private Object deleteThread(SchoolServer.Request r, JsonObject user) {
        JsonObject t = s.find("threads", "id", parseLong(r.query.get("id")));
        if (!canOpen(t, user) || !participant(t, id(user))) return notFound();
        addOnce(array(t, "deletedFor"), id(user));
        touch(t);
        return "{\"id\":" + id(t) + "}";
    }

    private void touch(JsonObject t) {
        for (JsonObject m : messagesOf(t)) m.addProperty("updatedAt", AccountRoutes.now());
    }

    // ---- approvals of threads and broadcasts

    private Object reviewBody(SchoolServer.Request r, JsonObject user, String field, boolean approve) {
        JsonObject body = r.json().getAsJsonObject();
        List<JsonObject> targets = field.equals("messageId") ? threadsOfMessage(num(body, "id"))
                : threads(field, num(body, field.equals("id") ? "id" : "broadcastId"));
        return review(user, targets, approve, str(body, "reason"));
    }

    private Object review(JsonObject user, List<JsonObject> targets, boolean approve, String reason) {
        if (targets.isEmpty() || num(targets.get(0), "schoolId") != num(user, "schoolId")) return notFound();
        if (!isApprover(user)) return new SchoolServer.Reply(403, "{\"message\":\"not allowed\"}");
        for (JsonObject t : targets) {
            if (!"pendingApproval".equals(str(t, "status"))) return new SchoolServer.Reply(409, "{\"message\":\"not pending\"}");
        }
        for (JsonObject t : targets) {
            t.addProperty("status", approve ? "approved" : "rejected");
            t.addProperty("reviewedBy", id(user));
            if (reason != null) t.addProperty("rejectReason", reason);
            for (JsonObject m : messagesOf(t)) {
                if (approve) deliver(t, m);
            }
            touch(t);
        }
        JsonObject first = targets.get(0);
        notify(s, num(first, "createdBy"), "message", approve ? "Your message was approved"
                : "Your message was rejected" + (reason == null ? "" : ": " + reason));
        JsonObject o = new JsonObject();
        o.addProperty("threadId", id(first));
        o.addProperty("broadcastId", num(first, "broadcastId"));
        o.addProperty("status", str(first, "status"));
        return o;
    }

    /** Edits the text of one pending message, or of each broadcast thread's first message. */
    private Object edit(JsonObject user, List<JsonObject> targets, JsonObject message, String text) {
        if (targets.isEmpty() || num(targets.get(0), "schoolId") != num(user, "schoolId") || text == null) return notFound();
        for (JsonObject t : targets) {
            if (!"pendingApproval".equals(str(t, "status")) || !(isApprover(user) || num(t, "createdBy") == id(user))) {
                return new SchoolServer.Reply(403, "{\"message\":\"not allowed\"}");
            }
        }
        for (JsonObject t : targets) {
            List<JsonObject> messages = messagesOf(t);
            messages.sort(Comparator.comparingLong(m -> num(m, "id")));
            JsonObject m = message != null ? message : messages.get(0);
            m.addProperty("text", text);
            m.addProperty("updatedAt", AccountRoutes.now());
        }
        return "{\"text\":" + SchoolServer.GSON.toJson(text) + "}";
    }

    private Object closeThread(SchoolServer.Request r, JsonObject user) {
        JsonObject t = s.find("threads", "id", r.longGroup(1));
        if (!canOpen(t, user)) return notFound();
        if (num(t, "createdBy") != id(user) && !isApprover(user)) return new SchoolServer.Reply(403, "{\"message\":\"not allowed\"}");
        t.addProperty("threadStatus", "closed");
        touch(t);
        return "{\"threadId\":" + id(t) + ",\"threadStatus\":\"closed\"}";
    }

    /** Pending (or approved/rejected after review) threads: the school's for approvers, else the user's own; one row per broadcast. */
    private Object reviewList(JsonObject user, String status, long newerThan, int limit) {
        JsonArray walls = new JsonArray();
        List<Long> broadcasts = new ArrayList<>();
        for (JsonElement e : s.table("threads")) {
            JsonObject t = e.getAsJsonObject();
            if (walls.size() >= limit || id(t) <= newerThan || !status.equals(str(t, "status")) || num(t, "schoolId") != num(user, "schoolId")) continue;
            if (!isApprover(user) && num(t, "createdBy") != id(user)) continue;
            if (!status.equals("pendingApproval") && !t.has("reviewedBy")) continue;
            if (num(t, "broadcastId") != 0) {
                if (broadcasts.contains(num(t, "broadcastId"))) continue;
                broadcasts.add(num(t, "broadcastId"));
            }
            List<JsonObject> messages = messagesOf(t);
            messages.sort(Comparator.comparingLong(m -> num(m, "id")));
            if (!messages.isEmpty()) walls.add(wallJson(messages.get(0), user));
        }
        JsonObject o = new JsonObject();
        o.add("wallResponses", walls);
        return o;
    }

    // ---- channels and notices

    /** Ids of those who read a channel: everyone (School), staff (AllTeacher), parents and approvers (AllParent), a grade's parents and teachers (Grade). */
    private JsonArray readers(JsonObject channel) {
        JsonArray ids = new JsonArray();
        String type = str(channel, "type");
        JsonObject grade = s.find("grades", "id", num(channel, "gradeId"));
        for (JsonElement e : s.table("users")) {
            JsonObject u = e.getAsJsonObject();
            if (num(u, "schoolId") != num(channel, "schoolId")) continue;
            boolean parent = "user".equals(role(u));
            boolean reads;
            if ("Grade".equals(type)) {
                reads = isApprover(u) || (grade != null && contains(grade.getAsJsonArray("teacherIds"), id(u)));
                for (JsonElement c : s.table("children")) {
                    JsonObject child = c.getAsJsonObject();
                    if (num(child, "gradeId") == num(channel, "gradeId") && num(child, "parentId") == id(u)) reads = true;
                }
            } else if ("AllTeacher".equals(type) || "AllStaff".equals(type)) {
                reads = !parent;
            } else if ("AllParent".equals(type)) {
                reads = parent || isApprover(u);
            } else {
                reads = true;
            }
            if (reads || canWrite(channel, u)) ids.add(id(u));
        }
        return ids;
    }

    private boolean canWrite(JsonObject channel, JsonObject user) {
        if (num(channel, "schoolId") != num(user, "schoolId")) return false;
        for (JsonElement r : array(channel, "writerRoles")) if (r.getAsString().equals(role(user))) return true;
        return contains(channel.getAsJsonArray("writerIds"), id(user));
    }

    /** Approved notices of channels the user reads, and his own in any state. */
    private boolean readable(JsonObject n, JsonObject user) {
        if (num(n, "schoolId") != num(user, "schoolId")) return false;
        if (num(n, "createdBy") == id(user)) return true;
        JsonObject channel = s.find("channels", "id", num(n, "channelId"));
        return "approved".equals(str(n, "status")) && channel != null && contains(readers(channel), id(user));
    }

    private boolean reviewable(JsonObject n, JsonObject user) {
        return num(n, "schoolId") == num(user, "schoolId") && (isApprover(user) || num(n, "createdBy") == id(user));
    }

    private Object channels(SchoolServer.Request r, JsonObject user) {
        JsonArray out = new JsonArray();
        for (JsonElement e : ofSchool(s, "channels", user)) {
            JsonObject c = e.getAsJsonObject();
            if (!contains(readers(c), id(user))) continue;
            int all = 0, news = 0, alerts = 0, homework = 0;
            for (JsonElement n : s.table("notices")) {
                JsonObject notice = n.getAsJsonObject();
                if (num(notice, "channelId") != id(c) || !"approved".equals(str(notice, "status"))
                        || contains(notice.getAsJsonArray("readBy"), id(user))) continue;
                all++;
                String type = str(notice, "type");
                if ("alert".equals(type)) alerts++;
                else if ("homework".equals(type)) homework++;
                else news++;
            }
            JsonObject o = new JsonObject();
            o.addProperty("channelId", id(c));
            o.addProperty("name", str(c, "name"));
            o.addProperty("type", str(c, "type"));
            o.addProperty("canWrite", canWrite(c, user));
            o.addProperty("unreadMessagesCount", all);
            o.addProperty("unreadNewsMessagesCount", news);
            o.addProperty("unreadAlertMessagesCount", alerts);
            o.addProperty("unreadHomeworkMessagesCount", homework);
            o.addProperty("vcUrl", str(c, "vcUrl"));
            o.addProperty("wbUrl", str(c, "wbUrl"));
            o.addProperty("vcLastNVideoUsers", num(c, "vcLastNVideoUsers"));
            o.addProperty("isPinned", false);
            o.addProperty("enableVC", c.has("vcUrl"));
            out.add(o);
        }
        return out;
    }

    /** ChannelMessage {"channelIds","type","subType","text","isReplyEnabled","hashTags","attachments"}: stored once in each channel. */
    private Object postNotice(SchoolServer.Request r, JsonObject user) {
        JsonObject body = r.json().getAsJsonObject();
        List<JsonObject> channels = new ArrayList<>();
        JsonArray ids = body.has("channelIds") && body.get("channelIds").isJsonArray() ? body.getAsJsonArray("channelIds") : new JsonArray();
        if (ids.size() == 0 && num(body, "channelId") != 0) ids.add(num(body, "channelId"));
        for (JsonElement id : ids) {
            JsonObject c = s.find("channels", "id", id.getAsLong());
            if (c == null || !canWrite(c, user)) return new SchoolServer.Reply(403, "{\"message\":\"not allowed\"}");
            channels.add(c);
        }
        if (channels.isEmpty()) return new SchoolServer.Reply(400, "{\"message\":\"no channel\"}");
        JsonArray attachments = new JsonArray();
        if (body.has("attachments") && body.get("attachments").isJsonArray()) {
            for (JsonElement e : body.getAsJsonArray("attachments")) {
                JsonObject a = e.getAsJsonObject();
                JsonObject stored = new JsonObject();
                stored.addProperty("fileName", baseName(str(a, "fileName")));
                stored.addProperty("mimeType", str(a, "mimeType"));
                stored.addProperty("file", storeFile(s, "notice", str(a, "fileName"), str(a, "mimeType"), str(a, "stream")));
                attachments.add(stored);
            }
        }
        String status = "teacher".equals(role(user)) && hasModule(s, user, "G7W64J") ? "pendingApproval" : "approved";
        JsonArray out = new JsonArray();
        for (JsonObject c : channels) {
            JsonObject n = new JsonObject();
            n.addProperty("id", s.nextId("notices"));
            n.add("schoolId", user.get("schoolId"));
            n.addProperty("channelId", id(c));
            n.addProperty("type", str(body, "type"));
            n.addProperty("subType", str(body, "subType"));
            n.addProperty("text", str(body, "text"));
            n.addProperty("replyEnabled", flag(body, "isReplyEnabled") || flag(body, "replyEnabled"));
            n.addProperty("sticky", flag(body, "sticky"));
            n.add("hashTags", body.has("hashTags") && body.get("hashTags").isJsonArray() ? body.get("hashTags") : new JsonArray());
            JsonArray own = new JsonArray();
            for (JsonElement a : attachments) {
                JsonObject copy = a.getAsJsonObject().deepCopy();
                copy.addProperty("attachmentId", nextAttachmentId() + own.size());
                own.add(copy);
            }
            n.add("attachments", own);
            n.addProperty("createdBy", id(user));
            n.addProperty("createdAt", AccountRoutes.now());
            n.addProperty("updatedAt", AccountRoutes.now());
            n.addProperty("status", status);
            n.add("readBy", new JsonArray());
            n.add("readAt", new JsonObject());
            s.table("notices").add(n);
            publish(n);
            out.add(noticeJson(n, user));
        }
        return out;
    }

    private long nextAttachmentId() {
        long max = 0;
        for (JsonElement e : s.table("notices")) {
            for (JsonElement a : array(e.getAsJsonObject(), "attachments")) max = Math.max(max, num(a.getAsJsonObject(), "attachmentId"));
        }
        return max + 1;
    }

    /** An approved notice reaches the channel's readers (toIds, which the summary counts) and notifies them. */
    private void publish(JsonObject n) {
        JsonArray to = new JsonArray();
        if ("approved".equals(str(n, "status"))) {
            for (JsonElement id : readers(s.find("channels", "id", num(n, "channelId")))) {
                if (id.getAsLong() == num(n, "createdBy")) continue;
                to.add(id);
                notify(s, id.getAsLong(), "notice", "New " + str(n, "type") + ": " + str(n, "text"));
            }
        }
        n.add("toIds", to);
    }

    private JsonObject noticeJson(JsonObject n, JsonObject user) {
        JsonObject channel = s.find("channels", "id", num(n, "channelId"));
        JsonObject author = s.find("users", "id", num(n, "createdBy"));
        JsonObject o = new JsonObject();
        o.addProperty("messageId", id(n));
        o.addProperty("channelId", num(n, "channelId"));
        o.addProperty("createdOn", str(n, "createdAt"));
        o.addProperty("updatedOn", str(n, "updatedAt"));
        o.addProperty("sticky", flag(n, "sticky"));
        o.addProperty("isReplyEnabled", flag(n, "replyEnabled"));
        long threadId = 0;
        for (JsonObject t : threads("channelMessageId", id(n))) if (num(t, "createdBy") == id(user)) threadId = id(t);
        o.addProperty("threadId", threadId);
        o.addProperty("text", str(n, "text"));
        o.addProperty("type", str(n, "type"));
        o.addProperty("subType", str(n, "subType"));
        JsonObject by = new JsonObject();
        by.addProperty("firstName", str(author, "firstName"));
        by.addProperty("lastName", str(author, "lastName"));
        o.add("createdBy", by);
        o.addProperty("channelName", str(channel, "name"));
        o.addProperty("status", str(n, "status"));
        for (JsonElement y : ofSchool(s, "academicYears", user)) {
            if (flag(y.getAsJsonObject(), "isCurrentYear")) o.addProperty("academicYearId", String.valueOf(id(y.getAsJsonObject())));
        }
        o.addProperty("messageReadUsersCount", array(n, "readBy").size());
        o.addProperty("readByMe", num(n, "createdBy") == id(user) || contains(n.getAsJsonArray("readBy"), id(user)) ? 1 : 0);
        o.add("hashTags", array(n, "hashTags"));
        JsonArray attachments = new JsonArray();
        for (JsonElement e : array(n, "attachments")) {
            JsonObject a = e.getAsJsonObject();
            JsonObject j = new JsonObject();
            j.addProperty("attachmentId", num(a, "attachmentId"));
            j.addProperty("fileName", str(a, "fileName"));
            j.addProperty("mimeType", str(a, "mimeType"));
            j.addProperty("url", url(s, str(a, "file")));
            if (str(a, "mimeType") != null && str(a, "mimeType").startsWith("image")) j.addProperty("thumbUrl", url(s, str(a, "file")));
            attachments.add(j);
        }
        o.add("attachments", attachments);
        return o;
    }

    /** channelMessages/{channel}/newerThan/{id}: the first page after id (the newest page for 0); olderThan: the newest page before id. */
    private Object channelNotices(SchoolServer.Request r, JsonObject user) {
        JsonObject channel = s.find("channels", "id", r.longGroup(1));
        if (channel == null || num(channel, "schoolId") != num(user, "schoolId")) return notFound();
        boolean newer = r.group(2).equals("newerThan");
        long cursor = r.longGroup(3);
        int limit = r.query.containsKey("limit") ? (int) parseLong(r.query.get("limit")) : PAGE;
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : s.table("notices")) {
            JsonObject n = e.getAsJsonObject();
            if (num(n, "channelId") == id(channel) && readable(n, user) && (newer ? id(n) > cursor : id(n) < cursor)) list.add(n);
        }
        list.sort(Comparator.comparingLong((JsonObject n) -> id(n)));
        int from = newer && cursor != 0 ? 0 : Math.max(0, list.size() - limit);
        JsonArray out = new JsonArray();
        for (JsonObject n : list.subList(from, Math.min(list.size(), from + limit))) out.add(noticeJson(n, user));
        return out;
    }

    private Object noticeList(JsonObject user, Predicate<JsonObject> filter, String newerThan, String limit) {
        long cursor = parseLong(newerThan);
        int max = limit == null ? Integer.MAX_VALUE : (int) parseLong(limit);
        JsonArray out = new JsonArray();
        for (JsonElement e : s.table("notices")) {
            JsonObject n = e.getAsJsonObject();
            if (out.size() < max && id(n) > cursor && filter.test(n)) out.add(noticeJson(n, user));
        }
        return out;
    }

    private Object reviewNotice(JsonObject user, long noticeId, boolean approve, String reason) {
        JsonObject n = s.find("notices", "id", noticeId);
        if (n == null || num(n, "schoolId") != num(user, "schoolId")) return notFound();
        if (!isApprover(user)) return new SchoolServer.Reply(403, "{\"message\":\"not allowed\"}");
        if (!"pendingApproval".equals(str(n, "status"))) return new SchoolServer.Reply(409, "{\"message\":\"not pending\"}");
        n.addProperty("status", approve ? "approved" : "rejected");
        n.addProperty("reviewedBy", id(user));
        if (reason != null) n.addProperty("rejectReason", reason);
        n.addProperty("updatedAt", AccountRoutes.now());
        publish(n);
        notify(s, num(n, "createdBy"), "notice", (approve ? "Your notice was approved: " : "Your notice was rejected: ") + str(n, "text"));
        return noticeJson(n, user);
    }

    private Object editNotice(SchoolServer.Request r, JsonObject user) {
        JsonObject body = r.json().getAsJsonObject();
        JsonObject n = s.find("notices", "id", num(body, "id"));
        if (n == null || !reviewable(n, user)) return notFound();
        if (!"pendingApproval".equals(str(n, "status"))) return new SchoolServer.Reply(409, "{\"message\":\"not pending\"}");
        n.addProperty("text", str(body, "text"));
        n.addProperty("updatedAt", AccountRoutes.now());
        return noticeJson(n, user);
    }

    /** Who read a notice: [{"firstName","lastName","fullName","readDate"}], for staff. */
    private Object views(SchoolServer.Request r, JsonObject user) {
        JsonObject n = s.find("notices", "id", r.longGroup(1));
        if (n == null || !readable(n, user)) return notFound();
        if ("user".equals(role(user))) return new SchoolServer.Reply(403, "{\"message\":\"not allowed\"}");
        JsonArray out = new JsonArray();
        for (JsonElement id : array(n, "readBy")) {
            JsonObject u = s.find("users", "id", id.getAsLong());
            JsonObject o = new JsonObject();
            o.addProperty("firstName", str(u, "firstName"));
            o.addProperty("lastName", str(u, "lastName"));
            o.addProperty("fullName", name(u));
            o.addProperty("readDate", str(n.getAsJsonObject("readAt"), id.getAsString()));
            out.add(o);
        }
        return out;
    }

    /** Body [messageId, ...]: marks the notices the user reads as read by him; answers the ids marked. */
    private Object markAsRead(SchoolServer.Request r, JsonObject user) {
        JsonArray marked = new JsonArray();
        for (JsonElement id : r.json().getAsJsonArray()) {
            JsonObject n = s.find("notices", "id", id.getAsLong());
            if (n == null || !readable(n, user) || num(n, "createdBy") == id(user)) continue;
            if (!contains(n.getAsJsonArray("readBy"), id(user))) {
                n.getAsJsonArray("readBy").add(id(user));
                if (!n.has("readAt")) n.add("readAt", new JsonObject());
                n.getAsJsonObject("readAt").addProperty(String.valueOf(id(user)), AccountRoutes.now());
            }
            marked.add(id(n));
        }
        return marked;
    }

    // ---- notifications

    /** {"notifications":[{"id","text","type","timestamp"}],"newerThanId","olderThanId"}, newest first, ?limit= per page. */
    private Object notifications(SchoolServer.Request r, JsonObject user, Predicate<JsonObject> filter, boolean newer) {
        int limit = r.query.containsKey("limit") ? (int) parseLong(r.query.get("limit")) : 100;
        List<JsonObject> mine = new ArrayList<>();
        for (JsonElement e : s.table("notifications")) {
            JsonObject n = e.getAsJsonObject();
            if (num(n, "userId") == id(user) && filter.test(n)) mine.add(n);
        }
        mine.sort(Comparator.comparingLong((JsonObject n) -> id(n)).reversed());
        if (mine.size() > limit) mine = newer ? mine.subList(mine.size() - limit, mine.size()) : mine.subList(0, limit);
        JsonArray list = new JsonArray();
        for (JsonObject n : mine) {
            JsonObject o = n.deepCopy();
            o.remove("userId");
            list.add(o);
        }
        long cursor = r.match.groupCount() > 0 ? r.longGroup(1) : 0;
        JsonObject o = new JsonObject();
        o.add("notifications", list);
        o.addProperty("newerThanId", mine.isEmpty() ? cursor : id(mine.get(0)));
        o.addProperty("olderThanId", mine.isEmpty() ? cursor : id(mine.get(mine.size() - 1)));
        return o;
    }
}
