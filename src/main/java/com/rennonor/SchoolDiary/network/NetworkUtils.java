/*
 * Every public request goes through open, which points the URL at the configured server and
 * attaches the shared headers, and then through send, which writes an optional UTF-8 body, reads
 * the status and whichever stream holds the reply, and disconnects. getHttpMedia stops after open
 * and connect and hands the live connection to the caller. The stored authorization is read again
 * for each request, so a change takes effect on the next call.
 */
package com.rennonor.SchoolDiary.network;

import com.rennonor.SchoolDiary.AppRennonor;
import com.rennonor.SchoolDiary.PreferenceManagerKt;
import com.rennonor.SchoolDiary.pojo.ResponseData;
import com.rennonor.SchoolDiary.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;

/**
 * Plain HttpURLConnection calls for the AsyncTasks. Every request carries the stored
 * authorization (when there is one), the account it is made for as "user-id" and the API
 * version. Error statuses are returned with their body, not thrown; only I/O failures throw.
 */
public class NetworkUtils {
    /**
     * Sent on every request as the api-version header.
     */
    private static final String API_VERSION = "20";
    /**
     * Limits are in milliseconds: 120 * 1000 is 120000, two minutes to connect, and 5 * 60 * 1000
     * is 300000, five minutes between reads.
     */
    private static final int CONNECT_TIMEOUT = 120 * 1000;
    private static final int READ_TIMEOUT = 5 * 60 * 1000;

    public static ResponseData sendHttpGet(String url, long forUserId) throws IOException {
        return send("GET", url, null, forUserId, null);
    }

    public static ResponseData sendHttpPost(String url, String payload, long forUserId) throws IOException {
        return send("POST", url, payload, forUserId, null);
    }

    public static ResponseData sendHttpPut(String url, String payload, long forUserId) throws IOException {
        return send("PUT", url, payload, forUserId, null);
    }

    public static ResponseData sendHttpDelete(String url, long forUserId) throws IOException {
        return send("DELETE", url, null, forUserId, null);
    }

    public static ResponseData sendHttpDelete(String url, String payload, long forUserId) throws IOException {
        return send("DELETE", url, payload, forUserId, null);
    }

    /**
     * The installed version name goes along as the "version" header; the server answers
     * whether an upgrade is due.
     */
    public static ResponseData sendHttpGetForVersonCheck(String url, String versionName, long forUserId) throws IOException {
        return send("GET", url, null, forUserId, versionName);
    }

    /**
     * Returns the opened GET connection so the caller can stream the body; the caller reads the
     * status and disconnects.
     */
    public static HttpURLConnection getHttpMedia(String url, long forUserId) throws IOException {
        HttpURLConnection connection = open("GET", url, forUserId);
        connection.connect();
        return connection;
    }

    /**
     * Points the URL's scheme and host at the configured server, when one is set; otherwise the
     * URL is used as written.
     */
    public static String toServerUrl(String url) {
        String origin = AppRennonor.getServerOrigin();
        if (origin == null || url == null) return url;
        if (origin.endsWith("/")) origin = origin.substring(0, origin.length() - 1);
        // The pattern covers only the scheme and authority, so a URL without a scheme is left
        // untouched; quoteReplacement keeps any $ or \ in the origin literal instead of reading it
        // as a group reference.
        return url.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://[^/?#]*", Matcher.quoteReplacement(origin));
    }

    private static ResponseData send(String method, String url, String payload, long forUserId, String versionName) throws IOException {
        HttpURLConnection connection = open(method, url, forUserId);
        try {
            if (versionName != null) {
                connection.setRequestProperty("version", versionName);
            }
            if (payload != null) {
                // Fixed-length mode needs the byte count, not the char count, since a character
                // such as é takes two bytes in UTF-8; the body must be fully written before
                // getResponseCode is asked.
                connection.setDoOutput(true);
                byte[] body = payload.getBytes(StandardCharsets.UTF_8);
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.flush();
                out.close();
            }
            int code = connection.getResponseCode();
            // A status of 399 reads the input stream and 400 the error stream; the error stream
            // can be null, so response may be null as well.
            InputStream in = code < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream();
            String response = in == null ? null : readAll(in);
            Logger.logger("NetworkUtils", method + " " + connection.getURL() + " -> " + code);
            return new ResponseData(code, response);
        } finally {
            // Runs after a thrown I/O error as well, so no path through send leaves the connection
            // open.
            connection.disconnect();
        }
    }

    private static HttpURLConnection open(String method, String url, long forUserId) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(toServerUrl(url)).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        // Read on every call, so no token is cached here; an empty or missing value means no
        // Authorization header at all.
        String authorization = PreferenceManagerKt.INSTANCE.getAuthorization(AppRennonor.getAppContext());
        if (authorization != null && !authorization.isEmpty()) {
            connection.setRequestProperty("Authorization", authorization);
        }
        connection.setRequestProperty("user-id", String.valueOf(forUserId));
        connection.setRequestProperty("api-version", API_VERSION);
        return connection;
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // Bytes are gathered first and decoded once at the end, so a multi-byte UTF-8
            // character split between two 4096-byte reads is not broken.
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
