/*
 * Stand-in for the social network's HTTP API server, for local runs and tests:
 * answers the API methods the app calls (POST or GET to /method/NAME), and serves
 * photos, video files and player pages, on 127.0.0.1 only. All content comes from
 * a JSON data file (see stubs/api/data.json); image.png next to that file is served
 * for every photo and as the captcha image. video.add / video.delete change the
 * data in memory only; the file is never written.
 */
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ApiServer {

    private final JSONObject data;
    private final byte[] image;
    private final HttpServer server;
    private final String base;

    public ApiServer(File dataFile) throws IOException {
        String text = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
        try {
            data = new JSONObject(text);
        } catch (JSONException e) {
            throw new IOException("Bad data file " + dataFile + ": " + e.getMessage());
        }
        File imageFile = new File(dataFile.getAbsoluteFile().getParentFile(), "image.png");
        image = imageFile.isFile() ? Files.readAllBytes(imageFile.toPath()) : null;
        // Port 0 lets the system pick a free port, so url() changes on every start, whereas the
        // service answers at one fixed HTTPS host.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    serve(ex);
                } finally {
                    ex.close();
                }
            }
        });
        server.start();
    }

    public String url() {
        return base + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new ApiServer(new File(args.length > 0 ? args[0] : "data.json")).url());
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/method/")) {
            Map<String, String> p = params(ex);
            String reply;
            synchronized (this) {
                reply = call(path.substring("/method/".length()), p);
            }
            send(ex, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
        } else if ((path.equals("/image.png") || path.startsWith("/photo/")) && image != null) {
            send(ex, 200, "image/png", image);
        } else if (path.startsWith("/files/")) {
            send(ex, 200, "video/mp4", fileBytes(path));
        } else if (path.startsWith("/player/") || path.equals("/validate")) {
            // Both pages are fixed HTML with only a title. The validation page confirms nothing
            // and issues no new token, and the player plays nothing, unlike the service's pages.
            String title = path.equals("/validate") ? "Validation" : "Player";
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                    + "</title></head><body><p>" + title + "</p></body></html>";
            send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, body.length);
            ex.getResponseBody().write(body);
        }
    }

    /** 64 KiB of bytes derived from the path, the same every time. */
    private static byte[] fileBytes(String path) {
        // The bytes come from a fixed integer recurrence seeded by the path's hash. They fill 64
        // KiB under the type video/mp4 but are not a playable video, as the service's files are.
        byte[] b = new byte[64 * 1024];
        long x = path.hashCode();
        for (int i = 0; i < b.length; i++) {
            x = x * 6364136223846793005L + 1442695040888963407L;
            b[i] = (byte) (x >>> 56);
        }
        return b;
    }

    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        if ("POST".equals(ex.getRequestMethod())) {
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) > 0) {
                buf.write(chunk, 0, n);
            }
            parseForm(new String(buf.toByteArray(), StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void parseForm(String s, Map<String, String> p) throws IOException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    // ---- API ----

    private static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final JSONObject json = new JSONObject();

        ApiError(int code, String msg) {
            super(msg);
            try {
                json.put("error_code", code);
                json.put("error_msg", msg);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static ApiError badParam(String what) {
        return new ApiError(100, "One of the parameters specified was missing or invalid: " + what);
    }

    private String call(String method, Map<String, String> p) throws IOException {
        JSONObject reply = new JSONObject();
        try {
            try {
                reply.put("response", dispatch(method, p));
            } catch (ApiError e) {
                reply.put("error", e.json);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return reply.toString();
    }

    private Object dispatch(String method, Map<String, String> p) throws JSONException, IOException {
        String token = p.get("access_token");
        JSONObject tokens = data.optJSONObject("tokens");
        // Any token listed under tokens in the data counts as its user for as long as the server
        // runs. Expiry and granted scopes, which the service checks, play no part.
        if (token == null || tokens == null || !tokens.has(token) || user(tokens.optLong(token)) == null) {
            throw new ApiError(5, "User authorization failed: invalid access_token.");
        }
        // A token in the validate list gets error 17 on every call, whatever the method. For
        // "check-token" the redirect_uri is url() + "validate?token=check-token". The service asks
        // for validation only when its own checks call for it.
        if (strings(data.optJSONArray("validate")).contains(token)) {
            ApiError e = new ApiError(17, "Validation required: please open redirect_uri in browser");
            e.json.put("redirect_uri", url() + "validate?token=" + URLEncoder.encode(token, "UTF-8"));
            throw e;
        }
        long me = tokens.optLong(token);
        // The version parameter v is never read, so each method answers in one fixed shape, while
        // the service's replies depend on v.
        switch (method) {
            case "video.get": return videoGet(me, p);
            case "video.getAlbums": return videoGetAlbums(me, p);
            case "video.getUserVideos": return videoGetUserVideos(me, p);
            case "video.search": return videoSearch(me, p);
            case "video.add": return videoAdd(me, p);
            case "video.delete": return videoDelete(me, p);
            case "wall.get": return wallGet(me, p);
            case "wall.getById": return wallGetById(p);
            case "messages.getHistory": return messagesGetHistory(me, p);
            case "messages.searchDialogs": return messagesSearchDialogs(me, p);
            case "friends.get": return friendsGet(me, p);
            case "friends.getOnline": return friendsGetOnline(me);
            case "friends.getSuggestions": return friendsGetSuggestions(me, p);
            case "friends.getLists": return friendsGetLists(me, p);
            case "users.search": return usersSearch(p);
            case "groups.get": return groupsGet(me, p);
            case "groups.search": return groupsSearch(p);
            case "execute": return execute(me, p);
            default: throw new ApiError(3, "Unknown method passed");
        }
    }

    private Object videoGet(long me, Map<String, String> p) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        String refs = p.get("videos");
        if (refs != null && !refs.isEmpty()) {
            for (String ref : refs.split(",")) {
                JSONObject v = video(ref.trim());
                if (v != null) {
                    found.add(v);
                }
            }
        } else {
            long owner = num(p, "owner_id", me);
            boolean byAlbum = has(p, "album_id");
            long album = num(p, "album_id", 0);
            for (JSONObject v : list("videos")) {
                if (v.optLong("owner_id") == owner && (!byAlbum || (v.has("album_id") && v.optLong("album_id") == album))) {
                    found.add(v);
                }
            }
            JSONObject u = user(owner);
            if (!byAlbum && u != null) {
                for (String ref : strings(u.optJSONArray("added"))) {
                    JSONObject v = video(ref);
                    if (v != null && !found.contains(v)) {
                        found.add(v);
                    }
                }
            }
        }
        return page(videosOut(found), p, 100);
    }

    private Object videoGetAlbums(long me, Map<String, String> p) throws JSONException {
        long owner = num(p, "owner_id", me);
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject a : list("albums")) {
            if (a.optLong("owner_id") == owner) {
                JSONObject o = new JSONObject();
                o.put("id", a.optLong("id"));
                o.put("owner_id", owner);
                o.put("title", a.optString("title"));
                items.add(o);
            }
        }
        return page(items, p, 50);
    }

    private Object videoGetUserVideos(long me, Map<String, String> p) throws JSONException {
        long uid = num(p, "user_id", me);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject v : list("videos")) {
            if (longs(v.optJSONArray("tags")).contains(uid)) {
                found.add(v);
            }
        }
        return page(videosOut(found), p, 100);
    }

    private Object videoSearch(long me, Map<String, String> p) throws JSONException {
        String q = lower(p.get("q"));
        boolean own = "1".equals(p.get("search_own"));
        String filters = p.get("filters");
        boolean mp4 = filters != null && filters.contains("mp4");
        List<JSONObject> found = new ArrayList<>();
        // The match is a plain lower-case substring of the title, kept in data order with no
        // ranking by relevance as the service has. The caller's own videos are left out unless
        // search_own is 1.
        for (JSONObject v : list("videos")) {
            if (!lower(v.optString("title")).contains(q)) {
                continue;
            }
            if (!own && v.optLong("owner_id") == me) {
                continue;
            }
            if (mp4 && !hasMp4(v)) {
                continue;
            }
            found.add(v);
        }
        return page(videosOut(found), p, 20);
    }

    private Object videoAdd(long me, Map<String, String> p) throws JSONException {
        JSONObject captcha = data.optJSONObject("captcha");
        // While the data holds a captcha, every video.add without its sid and key fails with error
        // 14, not just now and then as on the service. The image is always image.png. A call with
        // the right sid but the key "abc" gets the same error and the same sid again.
        if (captcha != null && !(captcha.optString("sid").equals(p.get("captcha_sid"))
                && captcha.optString("key").equals(p.get("captcha_key")))) {
            ApiError e = new ApiError(14, "Captcha needed");
            e.json.put("captcha_sid", captcha.opt("sid"));
            e.json.put("captcha_img", url() + "image.png");
            throw e;
        }
        if (!has(p, "video_id")) {
            throw badParam("video_id is undefined");
        }
        String ref = num(p, "owner_id", me) + "_" + num(p, "video_id", 0);
        JSONObject v = video(ref);
        if (v == null) {
            throw badParam("video not found");
        }
        JSONObject u = user(me);
        List<String> added = strings(u.optJSONArray("added"));
        if (v.optLong("owner_id") != me && !added.contains(ref)) {
            added.add(ref);
            u.put("added", new JSONArray(added));
        }
        return 1;
    }

    private Object videoDelete(long me, Map<String, String> p) throws JSONException {
        if (!has(p, "video_id")) {
            throw badParam("video_id is undefined");
        }
        long owner = num(p, "owner_id", me);
        String ref = owner + "_" + num(p, "video_id", 0);
        if (owner == me) {
            JSONObject v = video(ref);
            if (v == null) {
                throw badParam("video not found");
            }
            JSONArray rest = new JSONArray();
            for (JSONObject other : list("videos")) {
                if (other != v) {
                    rest.put(other);
                }
            }
            data.put("videos", rest);
            for (JSONObject u : list("users")) {
                removeAdded(u, ref);
            }
        } else {
            removeAdded(user(me), ref);
        }
        return 1;
    }

    private void removeAdded(JSONObject u, String ref) throws JSONException {
        List<String> added = strings(u.optJSONArray("added"));
        if (added.remove(ref)) {
            u.put("added", new JSONArray(added));
        }
    }

    private Object wallGet(long me, Map<String, String> p) throws JSONException {
        long owner = num(p, "owner_id", me);
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject post : list("posts")) {
            if (post.optLong("owner_id") == owner) {
                found.add(post);
            }
        }
        sortNewestFirst(found);
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject post : found) {
            items.add(postOut(post));
        }
        return page(items, p, 20);
    }

    private Object wallGetById(Map<String, String> p) throws JSONException {
        if (!has(p, "posts")) {
            throw badParam("posts is undefined");
        }
        JSONArray result = new JSONArray();
        for (String ref : p.get("posts").split(",")) {
            for (JSONObject post : list("posts")) {
                if (ref.trim().equals(post.optLong("owner_id") + "_" + post.optLong("id"))) {
                    result.put(postOut(post));
                }
            }
        }
        return result;
    }

    private Object messagesGetHistory(long me, Map<String, String> p) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        if (has(p, "chat_id")) {
            long cid = num(p, "chat_id", 0);
            JSONObject chat = chat(cid);
            if (chat != null && longs(chat.optJSONArray("members")).contains(me)) {
                for (JSONObject m : list("messages")) {
                    if (m.has("chat_id") && m.optLong("chat_id") == cid) {
                        found.add(m);
                    }
                }
            }
        } else if (has(p, "user_id")) {
            long uid = num(p, "user_id", 0);
            for (JSONObject m : list("messages")) {
                long from = m.optLong("from_id");
                long to = m.optLong("to_id");
                if (!m.has("chat_id") && ((from == me && to == uid) || (from == uid && to == me))) {
                    found.add(m);
                }
            }
        } else {
            throw badParam("user_id is undefined");
        }
        sortNewestFirst(found);
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject m : found) {
            items.add(messageOut(m, me));
        }
        return page(items, p, 20);
    }

    private Object messagesSearchDialogs(long me, Map<String, String> p) throws JSONException {
        String q = lower(p.get("q"));
        long count = num(p, "count", 20);
        JSONArray result = new JSONArray();
        for (JSONObject m : dialogs(me)) {
            if (result.length() >= count) {
                break;
            }
            if (m.has("chat_id")) {
                JSONObject chat = chat(m.optLong("chat_id"));
                if (chat != null && lower(chat.optString("title")).contains(q)) {
                    JSONObject o = new JSONObject();
                    o.put("type", "chat");
                    o.put("id", chat.optLong("id"));
                    o.put("title", chat.optString("title"));
                    if (chat.has("photo_100")) {
                        o.put("photo_100", link(chat.optString("photo_100")));
                    }
                    result.put(o);
                }
            } else {
                long from = m.optLong("from_id");
                JSONObject u = user(from == me ? m.optLong("to_id") : from);
                if (u != null && lower(fullName(u)).contains(q)) {
                    JSONObject o = new JSONObject();
                    o.put("type", "profile");
                    o.put("id", u.optLong("id"));
                    o.put("first_name", u.optString("first_name"));
                    o.put("last_name", u.optString("last_name"));
                    o.put("photo_100", link(u.optString("photo_100")));
                    result.put(o);
                }
            }
        }
        return result;
    }

    private Object friendsGet(long me, Map<String, String> p) throws JSONException {
        long uid = num(p, "user_id", me);
        JSONObject u = user(uid);
        if (u == null) {
            throw badParam("user not found");
        }
        List<Long> ids = longs(u.optJSONArray("friends"));
        List<JSONObject> myLists = list(user(me).optJSONArray("lists"));
        if (has(p, "list_id")) {
            long listId = num(p, "list_id", 0);
            List<Long> members = new ArrayList<>();
            for (JSONObject l : myLists) {
                if (l.optLong("id") == listId) {
                    members = longs(l.optJSONArray("members"));
                }
            }
            ids.retainAll(members);
        }
        List<JSONObject> items = new ArrayList<>();
        for (long id : ids) {
            JSONObject f = user(id);
            if (f == null) {
                continue;
            }
            JSONObject o = userOut(f);
            // Only the field lists is honoured. userOut always gives the same fields whatever
            // fields asks for, while the service returns just those requested.
            if (uid == me && Arrays.asList(param(p, "fields").split(",")).contains("lists")) {
                JSONArray in = new JSONArray();
                for (JSONObject l : myLists) {
                    if (longs(l.optJSONArray("members")).contains(id)) {
                        in.put(l.optLong("id"));
                    }
                }
                o.put("lists", in);
            }
            items.add(o);
        }
        return page(items, p, Integer.MAX_VALUE);
    }

    /**
     * This always returns the caller's online friends; a user_id parameter, which the service
     * accepts, is ignored.
     */
    private Object friendsGetOnline(long me) {
        JSONArray result = new JSONArray();
        for (long id : longs(user(me).optJSONArray("friends"))) {
            JSONObject f = user(id);
            if (f != null && f.optBoolean("online")) {
                result.put(id);
            }
        }
        return result;
    }

    private Object friendsGetSuggestions(long me, Map<String, String> p) throws JSONException {
        List<Long> mine = longs(user(me).optJSONArray("friends"));
        Set<Long> seen = new HashSet<>();
        List<JSONObject> items = new ArrayList<>();
        // Suggestions are simply friends of friends, each once and in the order met, not chosen as
        // the service chooses them.
        for (long friend : mine) {
            JSONObject f = user(friend);
            if (f == null) {
                continue;
            }
            for (long id : longs(f.optJSONArray("friends"))) {
                JSONObject s = user(id);
                if (id != me && !mine.contains(id) && s != null && seen.add(id)) {
                    items.add(userOut(s));
                }
            }
        }
        return page(items, p, 500);
    }

    private Object friendsGetLists(long me, Map<String, String> p) throws JSONException {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject l : list(user(me).optJSONArray("lists"))) {
            JSONObject o = new JSONObject();
            o.put("id", l.optLong("id"));
            o.put("name", l.optString("name"));
            items.add(o);
        }
        return page(items, p, Integer.MAX_VALUE);
    }

    private Object usersSearch(Map<String, String> p) throws JSONException {
        String q = lower(p.get("q"));
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject u : list("users")) {
            // Only the text "first last" is matched, so a query giving the last name before the
            // first finds nothing.
            if (lower(fullName(u)).contains(q)) {
                items.add(userOut(u));
            }
        }
        return page(items, p, 20);
    }

    private Object groupsGet(long me, Map<String, String> p) throws JSONException {
        JSONObject u = user(num(p, "user_id", me));
        if (u == null) {
            throw badParam("user not found");
        }
        Set<String> types = new HashSet<>();
        String filter = p.get("filter");
        // Only publics, groups and events are understood, as the types page, group and event.
        // Other filters the service knows, such as admin, are ignored, so a filter made only of
        // those lists every community.
        if (filter != null) {
            for (String f : filter.split(",")) {
                if (f.trim().equals("publics")) {
                    types.add("page");
                } else if (f.trim().equals("groups")) {
                    types.add("group");
                } else if (f.trim().equals("events")) {
                    types.add("event");
                }
            }
        }
        boolean extended = "1".equals(p.get("extended"));
        List<Object> items = new ArrayList<>();
        for (long id : longs(u.optJSONArray("groups"))) {
            JSONObject g = group(id);
            if (g != null && (types.isEmpty() || types.contains(g.optString("type")))) {
                items.add(extended ? groupOut(g) : (Object) id);
            }
        }
        return page(items, p, 1000);
    }

    private Object groupsSearch(Map<String, String> p) throws JSONException {
        String q = lower(p.get("q"));
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject g : list("groups")) {
            if (lower(g.optString("name")).contains(q)) {
                items.add(groupOut(g));
            }
        }
        return page(items, p, 20);
    }

    /**
     * The script in code is never run. The reply depends only on which method name the text
     * contains, and is built here in a fixed shape rather than by the script.
     */
    private Object execute(long me, Map<String, String> p) throws JSONException {
        String code = p.get("code") == null ? "" : p.get("code");
        if (code.contains("messages.getDialogs")) {
            JSONArray im = new JSONArray();
            JSONArray users = new JSONArray();
            Set<Long> seen = new HashSet<>();
            for (JSONObject m : dialogs(me)) {
                JSONObject msg = messageOut(m, me);
                im.put(new JSONObject().put("message", msg));
                long uid = msg.optLong("user_id");
                JSONObject u = user(uid);
                if (u != null && seen.add(uid)) {
                    JSONObject o = new JSONObject();
                    o.put("id", uid);
                    o.put("first_name", u.optString("first_name"));
                    o.put("last_name", u.optString("last_name"));
                    o.put("photo", link(u.optString("photo")));
                    users.put(o);
                }
            }
            return new JSONObject().put("im", im).put("users", users);
        }
        if (code.contains("utils.resolveScreenName")) {
            String name = null;
            // The screen name is the first quoted string after "var name": for var name =
            // "koty.club"; it is koty.club. With no such string, name stays null, nothing matches
            // and the type is other.
            int at = code.indexOf("var name");
            int open = at < 0 ? -1 : code.indexOf('"', at);
            int close = open < 0 ? -1 : code.indexOf('"', open + 1);
            if (close > open) {
                name = code.substring(open + 1, close);
            }
            JSONObject o = new JSONObject();
            for (JSONObject u : list("users")) {
                if (u.optString("screen_name").equalsIgnoreCase(name)) {
                    return o.put("type", "user").put("name", fullName(u))
                            .put("photo", link(u.optString("photo"))).put("id", String.valueOf(u.optLong("id")));
                }
            }
            for (JSONObject g : list("groups")) {
                if (g.optString("screen_name").equalsIgnoreCase(name)) {
                    return o.put("type", "group").put("name", g.optString("name"))
                            .put("photo", link(g.optString("photo_50"))).put("id", "-" + g.optLong("id"));
                }
            }
            return o.put("type", "other");
        }
        throw badParam("code: unsupported script");
    }

    // ---- data look-ups ----

    private static List<JSONObject> list(JSONArray a) {
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null) {
                result.add(o);
            }
        }
        return result;
    }

    private List<JSONObject> list(String key) {
        return list(data.optJSONArray(key));
    }

    private static List<Long> longs(JSONArray a) {
        List<Long> result = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            result.add(a.optLong(i));
        }
        return result;
    }

    private static List<String> strings(JSONArray a) {
        List<String> result = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            result.add(a.optString(i));
        }
        return result;
    }

    private JSONObject byId(String key, long id) {
        for (JSONObject o : list(key)) {
            if (o.optLong("id") == id) {
                return o;
            }
        }
        return null;
    }

    private JSONObject user(long id) {
        return byId("users", id);
    }

    private JSONObject group(long id) {
        return byId("groups", id);
    }

    private JSONObject chat(long id) {
        return byId("chats", id);
    }

    /** The video "ownerId_videoId" (an access key after a further "_" is ignored), or null. */
    private JSONObject video(String ref) {
        String[] parts = ref.split("_");
        if (parts.length < 2) {
            return null;
        }
        for (JSONObject v : list("videos")) {
            if (parts[0].equals(String.valueOf(v.optLong("owner_id"))) && parts[1].equals(String.valueOf(v.optLong("id")))) {
                return v;
            }
        }
        return null;
    }

    /** The last message of each of the caller's dialogs, newest dialog first. */
    private List<JSONObject> dialogs(long me) {
        Map<String, JSONObject> last = new HashMap<>();
        for (JSONObject m : list("messages")) {
            String key;
            long from = m.optLong("from_id");
            if (m.has("chat_id")) {
                JSONObject chat = chat(m.optLong("chat_id"));
                if (chat == null || !longs(chat.optJSONArray("members")).contains(me)) {
                    continue;
                }
                key = "c" + m.optLong("chat_id");
            } else if (from == me) {
                key = "u" + m.optLong("to_id");
            } else if (m.optLong("to_id") == me) {
                key = "u" + from;
            } else {
                continue;
            }
            JSONObject old = last.get(key);
            if (old == null || NEWEST_FIRST.compare(m, old) < 0) {
                last.put(key, m);
            }
        }
        List<JSONObject> result = new ArrayList<>(last.values());
        sortNewestFirst(result);
        return result;
    }

    private static final Comparator<JSONObject> NEWEST_FIRST = new Comparator<JSONObject>() {
        @Override
        public int compare(JSONObject a, JSONObject b) {
            int c = Long.compare(b.optLong("date"), a.optLong("date"));
            return c != 0 ? c : Long.compare(b.optLong("id"), a.optLong("id"));
        }
    };

    private static void sortNewestFirst(List<JSONObject> items) {
        Collections.sort(items, NEWEST_FIRST);
    }

    // ---- reply shapes ----

    private static String param(Map<String, String> p, String name) {
        String s = p.get(name);
        return s == null ? "" : s.trim();
    }

    private static boolean has(Map<String, String> p, String name) {
        return !param(p, name).isEmpty();
    }

    private static long num(Map<String, String> p, String name, long def) {
        String s = param(p, name);
        if (s.isEmpty()) {
            return def;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw badParam(name + " not integer");
        }
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    private static String fullName(JSONObject u) {
        return u.optString("first_name") + " " + u.optString("last_name");
    }

    private static boolean hasMp4(JSONObject v) {
        JSONObject files = v.optJSONObject("files");
        Iterator<String> keys = files == null ? Collections.<String>emptyIterator() : files.keys();
        while (keys.hasNext()) {
            if (keys.next().startsWith("mp4_")) {
                return true;
            }
        }
        return false;
    }

    /** {"count": all, "items": the page given by offset and count}. */
    private static JSONObject page(List<?> items, Map<String, String> p, long defaultCount) throws JSONException {
        long offset = Math.max(0, num(p, "offset", 0));
        long count = Math.max(0, num(p, "count", defaultCount));
        JSONArray page = new JSONArray();
        for (long i = offset; i < items.size() && i < offset + count; i++) {
            page.put(items.get((int) i));
        }
        return new JSONObject().put("count", items.size()).put("items", page);
    }

    /** A data path such as "/image.png" as a full URL on this server; other strings unchanged. */
    private String link(String s) {
        return s != null && s.startsWith("/") ? base + s : s;
    }

    private static boolean isUrlKey(String key) {
        return key.equals("photo") || key.startsWith("photo_") || key.equals("player") || key.equals("url")
                || key.startsWith("mp4_") || key.equals("src");
    }

    /** Deep copy of a data value with URL paths turned into full URLs. */
    private Object copy(Object v, String key) throws JSONException {
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            JSONObject c = new JSONObject();
            Iterator<String> keys = o.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                c.put(k, copy(o.opt(k), k));
            }
            return c;
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            JSONArray c = new JSONArray();
            for (int i = 0; i < a.length(); i++) {
                c.put(copy(a.opt(i), key));
            }
            return c;
        }
        if (v instanceof String && key != null && isUrlKey(key)) {
            return link((String) v);
        }
        return v;
    }

    private JSONObject videoOut(JSONObject v) throws JSONException {
        JSONObject o = (JSONObject) copy(v, null);
        o.remove("tags");
        return o;
    }

    private List<JSONObject> videosOut(List<JSONObject> videos) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject v : videos) {
            result.add(videoOut(v));
        }
        return result;
    }

    private JSONObject userOut(JSONObject u) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", u.optLong("id"));
        o.put("first_name", u.optString("first_name"));
        o.put("last_name", u.optString("last_name"));
        o.put("screen_name", u.optString("screen_name"));
        o.put("photo_100", link(u.optString("photo_100")));
        o.put("online", u.optBoolean("online") ? 1 : 0);
        return o;
    }

    private JSONObject groupOut(JSONObject g) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", g.optLong("id"));
        o.put("name", g.optString("name"));
        o.put("screen_name", g.optString("screen_name"));
        o.put("type", g.optString("type"));
        o.put("photo_50", link(g.optString("photo_50")));
        o.put("photo_100", link(g.optString("photo_100")));
        return o;
    }

    /** Attachments with video references ("ownerId_videoId") expanded; those of deleted videos dropped. */
    private JSONArray attachmentsOut(JSONArray attachments) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject a : list(attachments)) {
            Object ref = a.opt("video");
            if ("video".equals(a.optString("type")) && ref instanceof String) {
                JSONObject v = video((String) ref);
                if (v != null) {
                    result.put(new JSONObject().put("type", "video").put("video", videoOut(v)));
                }
            } else {
                result.put(copy(a, null));
            }
        }
        return result;
    }

    private JSONObject postOut(JSONObject post) throws JSONException {
        JSONObject o = (JSONObject) copy(post, null);
        o.put("attachments", attachmentsOut(post.optJSONArray("attachments")));
        return o;
    }

    private JSONObject messageOut(JSONObject m, long me) throws JSONException {
        JSONObject o = new JSONObject();
        long from = m.optLong("from_id");
        o.put("id", m.optLong("id"));
        o.put("date", m.optLong("date"));
        o.put("out", from == me ? 1 : 0);
        if (m.has("chat_id")) {
            long cid = m.optLong("chat_id");
            JSONObject chat = chat(cid);
            o.put("user_id", from);
            o.put("chat_id", cid);
            if (chat != null) {
                o.put("title", chat.optString("title"));
                if (chat.has("photo_50")) {
                    o.put("photo_50", link(chat.optString("photo_50")));
                }
            }
        } else {
            o.put("user_id", from == me ? m.optLong("to_id") : from);
        }
        o.put("from_id", from);
        // Every message is reported as read, whereas the service gives each message's real read
        // state.
        o.put("read_state", 1);
        o.put("body", m.optString("body"));
        if (m.has("attachments")) {
            o.put("attachments", attachmentsOut(m.optJSONArray("attachments")));
        }
        if (m.has("fwd_messages")) {
            o.put("fwd_messages", forwardedOut(m.optJSONArray("fwd_messages")));
        }
        if (m.has("geo")) {
            o.put("geo", copy(m.opt("geo"), "geo"));
        }
        return o;
    }

    private JSONArray forwardedOut(JSONArray fwd) throws JSONException {
        JSONArray result = new JSONArray();
        for (JSONObject f : list(fwd)) {
            JSONObject o = (JSONObject) copy(f, null);
            if (f.has("attachments")) {
                o.put("attachments", attachmentsOut(f.optJSONArray("attachments")));
            }
            if (f.has("fwd_messages")) {
                o.put("fwd_messages", forwardedOut(f.optJSONArray("fwd_messages")));
            }
            result.put(o);
        }
        return result;
    }
}
