// Stand-in for the school's REST server, which cannot be had here. It keeps its data in memory,
// seeded from stubs/server/seed.json, stores what the app sends and answers from what it holds.
// Tests and the start command run it in-process on 127.0.0.1 and a free port.
package com.rennonor.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SchoolServer {

    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    /** What a handler returns when the answer is not 200 with a JSON body. */
    public static final class Reply {
        final int code;
        final String body;
        final byte[] bytes;
        final String type;

        public Reply(int code, String body) {
            this.code = code;
            this.body = body;
            this.bytes = null;
            this.type = "application/json";
        }

        /** A 200 with a binary body, e.g. a stored photo. */
        public Reply(byte[] bytes, String type) {
            this.code = 200;
            this.body = "";
            this.bytes = bytes;
            this.type = type;
        }
    }

    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query = new HashMap<>();
        public final String body;
        /** The body as sent, for multipart uploads. */
        public final byte[] bytes;
        public final String authorization;
        public final long userId;
        public final Headers headers;
        Matcher match;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
            }
            try (InputStream in = exchange.getRequestBody()) {
                bytes = in.readAllBytes();
            }
            body = new String(bytes, StandardCharsets.UTF_8);
            headers = exchange.getRequestHeaders();
            authorization = headers.getFirst("Authorization");
            String user = exchange.getRequestHeaders().getFirst("user-id");
            userId = user == null || user.isEmpty() ? 0 : Long.parseLong(user);
        }

        public String group(int i) {
            return URLDecoder.decode(match.group(i), StandardCharsets.UTF_8);
        }

        public long longGroup(int i) {
            return Long.parseLong(match.group(i));
        }

        /** The body as JSON; the app also sends single-quoted JSON, which is read leniently. */
        public JsonElement json() {
            if (body.isEmpty()) return JsonNull.INSTANCE;
            JsonReader reader = new JsonReader(new StringReader(body));
            reader.setLenient(true);
            return JsonParser.parseReader(reader);
        }
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, Pattern pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
        }
    }

    public static final Gson GSON = new Gson();
    public final JsonObject data;
    private final List<Route> routes = new ArrayList<>();
    private final HttpServer http;
    /** Every request seen, "METHOD path", for tests that check what the app sent. */
    public final List<String> log = new ArrayList<>();

    private SchoolServer(JsonObject data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::serve);
        AccountRoutes.register(this);
        StoreRoutes.register(this);
        CareRoutes.register(this);
        MediaRoutes.register(this);
        WallRoutes.register(this);
        SchoolRoutes.register(this);
    }

    public static SchoolServer start() throws IOException {
        String file = System.getProperty("schooldiary.seed", "stubs/server/seed.json");
        SchoolServer server = new SchoolServer(JsonParser.parseString(
                new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)).getAsJsonObject());
        server.http.start();
        return server;
    }

    public String origin() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** Adds a route; the pattern is a regular expression over the path after /api/. */
    public void on(String method, String pattern, Handler handler) {
        routes.add(new Route(method, Pattern.compile("/api/" + pattern), handler));
    }

    /** Adds a route whose pattern covers the whole path, for hosts the app calls without /api/. */
    public void onRoot(String method, String pattern, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pattern), handler));
    }

    /**
     * Marks a store order, a fee payment or a payment transaction (by its id; transactions are
     * looked up first) as paid. Only tests call this: nothing in the server pays by itself.
     */
    public synchronized boolean markPaid(long orderOrTransactionId) {
        return StoreRoutes.markPaid(this, orderOrTransactionId);
    }

    public JsonArray table(String name) {
        if (!data.has(name)) data.add(name, new JsonArray());
        return data.getAsJsonArray(name);
    }

    public JsonObject find(String table, String field, long value) {
        for (JsonElement e : table(table)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsLong() == value) return o;
        }
        return null;
    }

    /** The OTP last sent for the email or phone number (as the app sends it), or null. */
    public String lastOtp(String username) {
        return AccountRoutes.lastOtp(this, username);
    }

    public long nextId(String table) {
        long max = 0;
        for (JsonElement e : table(table)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("id")) max = Math.max(max, o.get("id").getAsLong());
        }
        return max + 1;
    }

    private synchronized void serve(HttpExchange exchange) throws IOException {
        int code = 404;
        String body = "";
        byte[] bytes = null;
        String type = "application/json";
        try {
            Request request = new Request(exchange);
            log.add(request.method + " " + request.path + (request.query.isEmpty() ? "" : "?" + exchange.getRequestURI().getRawQuery()));
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(request.path);
                if (route.method.equals(request.method) && m.matches()) {
                    request.match = m;
                    Object result = route.handler.handle(request);
                    if (result instanceof Reply) {
                        code = ((Reply) result).code;
                        body = ((Reply) result).body;
                        bytes = ((Reply) result).bytes;
                        type = ((Reply) result).type;
                    } else {
                        code = 200;
                        body = result instanceof String ? (String) result : GSON.toJson(result);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            code = 500;
            body = String.valueOf(e);
        }
        if (bytes == null) bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, code == 204 || bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
