/*
 * Talks to the forum over HTTP: open builds each request, adding the held sign-in cookie and any
 * form body, read parses the whole answer as JSON, and succeeded turns a refusal into an
 * IOException carrying the forum's message. signIn must come first for the cookie to exist, since
 * every later request only sends what it stored. Results land in the per-module ForumSession
 * objects that getSession hands out, except getStatistics, which returns refusals in a Result
 * instead of throwing.
 */
package com.wellaren.manager;

import com.wellaren.context.ApplicationContext;
import com.wellaren.model.forum.ForumSession;
import com.wellaren.model.forum.ForumStatistics;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

/**
 * The app's client of the forum at the settings' forum URL. Every answer is a JSON object whose
 * "success" tells whether the forum did what was asked, and whose "message" tells why not.
 */
public class ForumDataManager {

    /** The sign-in cookie that goes with every request, and the forum's answer to the sign-in. */
    public String sessionCookies;
    public String sessionData;

    private final ApplicationContext.AppSettings settings;
    /**
     * One ForumSession per module id, created on first request by getSession and reused after
     * that.
     */
    private final Map<Long, ForumSession> sessions = new HashMap<Long, ForumSession>();

    public ForumDataManager(ApplicationContext.AppSettings settings) {
        this.settings = settings;
    }

    /**
     * Synchronized because the sign-in screen calls this on the main thread while loads may call
     * it elsewhere; without it two callers could each create a session for the same id.
     */
    public synchronized ForumSession getSession(long moduleId) {
        ForumSession session = sessions.get(moduleId);
        if (session == null) {
            session = new ForumSession(moduleId);
            sessions.put(moduleId, session);
        }
        return session;
    }

    /**
     * The request path does not depend on moduleId; the id only chooses which session receives the
     * flags, and a flag the forum leaves out is stored as null.
     */
    public void fetchForumInfo(long moduleId) throws IOException, JSONException {
        JSONObject json = succeeded(request("GET", "/forum/info", null));
        ForumSession.ForumInfo info = new ForumSession.ForumInfo();
        info.signUpEnabled = json.optString("signUpEnabled", null);
        info.guestMembersVisible = json.optString("guestMembersVisible", null);
        info.guestSearchEnabled = json.optString("guestSearchEnabled", null);
        info.memberListHidden = json.optString("memberListHidden", null);
        getSession(moduleId).forumInfo = info;
    }

    public boolean hasCachedSession() {
        return sessionCookies != null;
    }

    /** Signs in to the forum; throws when the forum refuses the name or password. */
    public void signIn(String username, String password) throws IOException, JSONException {
        // A null name or password is sent as empty, and each value is form-encoded in UTF-8, so "a
        // b&c" becomes "a+b%26c".
        String form = "username=" + URLEncoder.encode(username == null ? "" : username, "UTF-8")
                + "&password=" + URLEncoder.encode(password == null ? "" : password, "UTF-8");
        HttpURLConnection connection = open("POST", "/signin", form);
        // succeeded throws before the cookie is read, so a refused sign-in leaves any earlier
        // cookie and sessionData untouched.
        sessionData = succeeded(read(connection)).toString();
        String cookie = connection.getHeaderField("Set-Cookie");
        // Keeps only the name=value pair before the first ";", so "sid=abc; Path=/" is stored as
        // "sid=abc".
        sessionCookies = cookie == null ? null : cookie.split(";")[0];
    }

    public void fetchUserInfo(long moduleId) throws IOException, JSONException {
        JSONObject json = succeeded(request("GET", "/user", null));
        ForumSession.ForumUser user = new ForumSession.ForumUser();
        // userId and username are required: if either is missing, getLong or getString throws and
        // the session keeps its previous user.
        user.userId = json.getLong("userId");
        user.username = json.getString("username");
        user.avatarUrl = json.optString("avatarUrl", null);
        user.canMessage = json.optString("canMessage", null);
        user.canConverse = json.optString("canConverse", null);
        getSession(moduleId).user = user;
    }

    /** Asks the forum to drop the member from the current session; true when it did. */
    public boolean refreshSession(long moduleId) {
        try {
            // The empty form still makes a POST with a zero-length body; any failure, from the
            // network to bad JSON, becomes false instead of an exception.
            return request("POST", "/session/refresh", "").optBoolean("success");
        } catch (Exception e) {
            return false;
        }
    }

    public void checkIn(long moduleId) throws IOException, JSONException {
        // No succeeded check here: the whole answer is stored as text, whether the forum accepted
        // the check-in or not.
        getSession(moduleId).checkInResult = request("POST", "/checkin", "").toString();
    }

    public Result<ForumStatistics> getStatistics(long moduleId) throws IOException, JSONException {
        JSONObject json = request("GET", "/statistics", null);
        Result<ForumStatistics> result = new Result<ForumStatistics>();
        result.success = json.optBoolean("success");
        result.message = json.optString("message", null);
        if (result.success) {
            result.data = new ForumStatistics();
            result.data.totalThreads = count(json, "totalThreads");
            result.data.totalPosts = count(json, "totalPosts");
            result.data.totalMembers = count(json, "totalMembers");
            result.data.activeMembers = count(json, "activeMembers");
            result.data.totalOnline = count(json, "totalOnline");
            result.data.guestOnline = count(json, "guestOnline");
        }
        return result;
    }

    private static Long count(JSONObject json, String name) throws JSONException {
        // isNull is true both for a missing name and for a JSON null, so either one gives a null
        // count instead of a JSONException.
        return json.isNull(name) ? null : json.getLong(name);
    }

    private static JSONObject succeeded(JSONObject json) throws IOException {
        // optBoolean gives false when "success" is absent, so an answer without it counts as
        // refused, using the fixed text if there is no message.
        if (!json.optBoolean("success")) throw new IOException(json.optString("message", "The forum refused the request"));
        return json;
    }

    private JSONObject request(String method, String path, String form) throws IOException, JSONException {
        return read(open(method, path, form));
    }

    private HttpURLConnection open(String method, String path, String form) throws IOException {
        // The path is appended to the configured forum URL as it stands, so the URL must not end
        // with a slash, or the request gets a double slash.
        HttpURLConnection connection = (HttpURLConnection) new URL(settings.forumUrl + path).openConnection();
        connection.setRequestMethod(method);
        if (sessionCookies != null) connection.setRequestProperty("Cookie", sessionCookies);
        // A null form means no body (the GETs); an empty string still sets up output, which the
        // POSTs with no fields rely on.
        if (form != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
        }
        return connection;
    }

    private static JSONObject read(HttpURLConnection connection) throws IOException, JSONException {
        // Statuses from 400 up are read from the error stream, so a refusal's JSON body is still
        // parsed and its message reaches succeeded.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        // The "\\A" delimiter makes the whole stream a single token; an empty body becomes "{}",
        // which succeeded then treats as refused.
        Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
        try {
            return new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
        } finally {
            scanner.close();
        }
    }

    public static class Result<T> {
        public boolean success;
        public T data;
        public String message;
    }
}
