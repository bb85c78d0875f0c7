/*
 * Stands in for the tournament API server the app talks to (v1 with the app's API key, v2 with a
 * signed-in user's bearer token). It is seeded from seed.json, keeps in memory the trips, scores and
 * uploaded files it is sent, answers from that state, and rejects what the real server would with
 * {"errors": {field: [message]}}.
 */
package com.cysatra.apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiServer implements HttpHandler {
    static final String API_KEY = "test-api-key";
    /** The app's trip date pattern, formatted and parsed by the JDK in the default time zone. */
    static final String DATE = "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ";

    /** All the server knows: tournament, score_types, teams, boats, anglers, users, trips, scores. */
    public final JSONObject state;
    /** Folder of uploaded files, served under /uploads/. */
    public final File uploads;
    private final File logo;
    private HttpServer http;
    private String base;

    // The request being handled (handle is synchronized).
    private JSONObject user;
    private JSONObject json;
    private Map<String, String> form;
    private List<Multipart> files;

    public ApiServer(String seedPath) {
        try {
            state = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
            uploads = Files.createTempDirectory("api-uploads").toFile();
            for (JSONObject t : list("trips")) {
                t.put("start_date", date(str(t, "start_date")));
                t.put("end_date", orNull(date(str(t, "end_date"))));
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        logo = new File(new File(seedPath).getAbsoluteFile().getParentFile(), "logo.png");
    }

    public void start(int port) {
        try {
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        base = "http://localhost:" + port;
        http.createContext("/", this);
        http.start();
    }

    public void stop() {
        if (http != null) http.stop(0);
        http = null;
    }

    public static void main(String[] args) throws Exception {
        ApiServer server = new ApiServer("stubs/server/seed.json");
        server.start(8315);
        System.out.println("API server at http://localhost:8315/ (uploads in " + server.uploads + ")");
        Thread.currentThread().join();
    }

    static class Fail extends RuntimeException {
        final int code;
        final String field;

        Fail(int code, String field, String message) {
            super(message);
            this.code = code;
            this.field = field;
        }
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String out;
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.equals("/logo.png") || path.startsWith("/uploads/")) {
                File f = path.equals("/logo.png") ? logo : new File(uploads, path.substring(9));
                if (!f.isFile() || !(f == logo || f.getCanonicalPath().startsWith(uploads.getCanonicalPath() + File.separator))) {
                    throw new Fail(404, "file", "not found");
                }
                String type = URLConnection.guessContentTypeFromName(f.getName());
                send(ex, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(f.toPath()));
                return;
            }
            readBody(ex.getRequestHeaders().getFirst("Content-Type"), body);
            out = new JSONObject().put("data", route(ex.getRequestMethod(), path,
                    ex.getRequestHeaders().getFirst("Authorization"), decode(ex.getRequestURI().getRawQuery()))).toString();
        } catch (Fail f) {
            code = f.code;
            out = "{\"errors\":{" + JSONObject.quote(f.field) + ":[" + JSONObject.quote(f.getMessage()) + "]}}";
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            out = "{\"errors\":{\"server\":[" + JSONObject.quote(String.valueOf(e)) + "]}}";
        }
        send(ex, code, "application/json; charset=utf-8", out.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(bytes);
        }
    }

    private void readBody(String type, byte[] body) throws Exception {
        json = null;
        form = new LinkedHashMap<>();
        files = new ArrayList<>();
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (type != null && type.toLowerCase(Locale.US).startsWith("multipart/")) {
            for (Multipart p : Multipart.parse(body, type)) {
                if (p.filename != null) files.add(p);
                else form.put(p.name, new String(p.data, StandardCharsets.UTF_8));
            }
        } else if (text.startsWith("{")) {
            try {
                json = new JSONObject(text);
            } catch (Exception e) {
                throw new Fail(422, "body", "is not valid JSON");
            }
        } else {
            form = decode(text);
        }
    }

    private static Map<String, String> decode(String s) throws Exception {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null) return m;
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (kv.isEmpty()) continue;
            m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"),
                    i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return m;
    }

    private Object route(String method, String path, String auth, Map<String, String> query) throws Exception {
        boolean v1 = path.startsWith("/api/v1/");
        if (!v1 && !path.startsWith("/api/v2/")) throw new Fail(404, "path", "not found");
        user = null;
        for (JSONObject u : list("users")) {
            if (("Bearer " + str(u, "access_token")).equals(auth)) user = u;
        }
        if (v1 ? !("Token " + API_KEY).equals(auth) : user == null) throw new Fail(401, "authorization", "is invalid");
        String p = path.substring(8);
        String[] s = p.replaceAll("\\.json$", "").split("/");
        JSONObject tournament = state.getJSONObject("tournament");
        if (s[0].equals("tournaments") && s.length > 1 && !s[1].equals(str(tournament, "id"))) {
            throw new Fail(404, "tournament", "not found");
        }
        switch (method + (v1 ? " v1 " : " ") + p.replaceAll("\\d+", "#")) {
            case "GET v1 tournaments/#.json":
                return tournament;
            case "GET v1 tournaments/#/anglers.json":
                return query.containsKey("team_id") ? anglers("team_id", query.get("team_id"))
                        : query.containsKey("boat_id") ? anglers("boat_id", query.get("boat_id")) : anglers(null, null);
            case "GET users/me.json":
                return user(user);
            case "GET tournaments/#/users/#/anglers.json": {
                JSONObject u = need("users", s[3], "user");
                return !u.isNull("boat_id") ? anglers("boat_id", str(u, "boat_id"))
                        : !u.isNull("team_id") ? anglers("team_id", str(u, "team_id")) : anglers(null, null);
            }
            case "GET tournaments/#/score_types.json":
                return state.getJSONArray("score_types");
            case "GET tournaments/#/boats/#/trips.json": {
                JSONArray a = new JSONArray();
                String boatId = str(need("boats", s[3], "boat"), "id");
                for (JSONObject t : list("trips")) {
                    if (boatId.equals(str(t, "boat_id"))) a.put(trip(t));
                }
                return a;
            }
            case "POST tournaments/#/boats/#/trips.json":
                return createTrip(need("boats", s[3], "boat"));
            case "PUT tournaments/#/trips/#.json": {
                JSONObject t = need("trips", s[3], "trip");
                for (Map.Entry<String, String> e : fields("trip").entrySet()) {
                    String k = e.getKey(), v = e.getValue();
                    if (k.matches("id|boat_id|angler_ids|anglers|boat|scores")) continue;
                    if (k.equals("status")) checkStatus(v);
                    if (k.endsWith("_date") && v != null) v = validDate(k, v);
                    t.put(k, orNull(v));
                }
                return trip(t);
            }
            case "POST tournaments/#/trips/#/upload_end_video.json": {
                JSONObject t = need("trips", s[3], "trip");
                Map<String, String> f = fields("trip");
                String status = f.getOrDefault("status", "ended");
                checkStatus(status);
                String end = f.get("end_date");
                t.put("end_date", end == null || end.isEmpty() ? new SimpleDateFormat(DATE, Locale.US).format(new Date())
                        : validDate("end_date", end));
                t.put("status", status);
                copy(f, t, "end_latitude", "end_longitude");
                String video = save(file("trip[end_video]"), "trips/" + str(t, "id"));
                if (video != null) t.put("end_video", video);
                return trip(t);
            }
            case "POST scores.json": {
                JSONObject sc = new JSONObject().put("id", nextId("scores")).put("status", 1).put("inches", JSONObject.NULL)
                        .put("pounds", 0).put("ounces", 0).put("weight", JSONObject.NULL).put("assets", new JSONArray())
                        .put("user_id", str(user, "id"));
                for (String k : new String[] {"official_date", "official_time", "angler_id", "score_type_id", "boat_id", "team_id", "trip_id"}) {
                    sc.put(k, JSONObject.NULL);
                }
                return saveScore(sc, -1);
            }
            case "PUT tournaments/#/scores/#.json":
            case "POST tournaments/#/scores/#/upload_file.json": {
                JSONObject old = need("scores", s[3], "score");
                return saveScore(new JSONObject(old.toString()), list("scores").indexOf(old));
            }
            case "DELETE tournaments/#/scores/#.json": {
                JSONObject old = need("scores", s[3], "score");
                state.getJSONArray("scores").remove(list("scores").indexOf(old));
                return score(old);
            }
            case "GET tournaments/#/scores.json":
                return scores(null, null);
            case "GET tournaments/#/boats/#/scores.json":
                return scores("boat_id", str(need("boats", s[3], "boat"), "id"));
            case "GET tournaments/#/teams/#/scores.json":
                return scores("team_id", str(need("teams", s[3], "team"), "id"));
            case "GET tournaments/#/users/#/scores.json":
                return scores("user_id", str(need("users", s[3], "user"), "id"));
            default:
                throw new Fail(404, "path", "not found");
        }
    }

    /** From a JSON body (declare day) or a multipart body (start of a trip with its video). */
    private JSONObject createTrip(JSONObject boat) throws Exception {
        Map<String, String> f = fields("trip");
        String status = f.getOrDefault("status", json != null ? "declared" : "active");
        checkStatus(status);
        String start = f.get("start_date");
        if (start == null || start.isEmpty()) throw new Fail(422, "start_date", "can't be blank");
        start = validDate("start_date", start);
        int number = 0;
        for (JSONObject t : list("trips")) {
            if (!str(boat, "id").equals(str(t, "boat_id"))) continue;
            if (status.equals("declared") && str(t, "start_date").startsWith(start.substring(0, 10))) {
                throw new Fail(422, "start_date", "already has a trip declared for this date");
            }
            number = Math.max(number, Integer.parseInt(str(t, "trip_number")));
        }
        JSONObject t = new JSONObject().put("id", nextId("trips")).put("boat_id", boat.get("id"))
                .put("trip_number", String.valueOf(number + 1)).put("status", status).put("start_date", start)
                .put("end_date", JSONObject.NULL).put("start_video", "").put("end_video", "")
                .put("start_video_cover", "").put("end_video_cover", "");
        if (json != null && json.has("trip_type")) t.put("trip_type", json.get("trip_type"));
        copy(f, t, "start_latitude", "start_longitude");
        JSONArray ids = new JSONArray();
        for (String id : String.valueOf(f.get("angler_ids")).split("[^0-9]+")) {
            JSONObject a = find("anglers", id);
            if (a != null && str(boat, "id").equals(str(a, "boat_id"))) ids.put(a.get("id"));
        }
        t.put("angler_ids", ids);
        String video = save(file("trip[start_video]"), "trips/" + str(t, "id"));
        if (video != null) t.put("start_video", video);
        state.getJSONArray("trips").put(t);
        return trip(t);
    }

    /** Applies the sent score fields to sc, checks it, stores its files and puts it at index (or adds it). */
    private JSONObject saveScore(JSONObject sc, int index) throws Exception {
        for (Map.Entry<String, String> e : fields("score").entrySet()) {
            String k = e.getKey(), v = e.getValue() == null ? "" : e.getValue().trim();
            if (k.equals("status")) sc.put(k, v.matches("\\d+") ? Integer.parseInt(v) : 1);
            else if (k.matches("pounds|ounces")) sc.put(k, v.matches("-?\\d+(\\.\\d*)?|-?\\.\\d+") ? Double.parseDouble(v) : 0);
            else if (k.equals("official_time")) sc.put(k, time(v));
            else if (k.matches("inches|weight|official_date|angler_id|score_type_id|boat_id|team_id|trip_id")) {
                sc.put(k, v.isEmpty() ? JSONObject.NULL : v);
            }
        }
        if (sc.isNull("score_type_id")) throw new Fail(422, "score_type", "can't be blank");
        JSONObject type = find("score_types", sc.get("score_type_id"));
        if (type == null) throw new Fail(422, "score_type", "is invalid");
        // A tournament that takes uploads only asks for no measurements.
        boolean measured = !state.getJSONObject("tournament").optBoolean("allows_user_score_uploads_only");
        if (measured && type.optBoolean("weight_required") && sc.isNull("weight") && sc.optDouble("pounds", 0) == 0) {
            throw new Fail(422, "weight", "can't be blank");
        }
        if (measured && type.optBoolean("length_required") && sc.isNull("inches")) throw new Fail(422, "inches", "can't be blank");
        if (!sc.isNull("angler_id") && find("anglers", sc.get("angler_id")) == null) throw new Fail(422, "angler", "is invalid");
        if (!sc.isNull("trip_id") && find("trips", sc.get("trip_id")) == null) throw new Fail(422, "trip", "is invalid");
        for (Multipart p : files) {
            if (p.name != null && p.name.startsWith("score[")) sc.getJSONArray("assets").put(save(p, str(sc, "id")));
        }
        if (index < 0) state.getJSONArray("scores").put(sc);
        else state.getJSONArray("scores").put(index, sc);
        return score(sc);
    }

    // ---- rendering in the shapes the app's models read

    private JSONObject angler(JSONObject a) throws Exception {
        return new JSONObject(a.toString()).put("team", orNull(find("teams", a.opt("team_id"))));
    }

    private JSONArray anglers(String field, String value) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject a : list("anglers")) {
            if (field == null || String.valueOf(value).equals(str(a, field))) out.put(angler(a));
        }
        return out;
    }

    private Object boat(JSONObject b) throws Exception {
        return b == null ? JSONObject.NULL : new JSONObject(b.toString()).put("anglers", anglers("boat_id", str(b, "id")));
    }

    private JSONObject user(JSONObject u) throws Exception {
        JSONObject o = new JSONObject(u.toString()).put("boat", boat(find("boats", u.opt("boat_id"))))
                .put("team", orNull(find("teams", u.opt("team_id"))));
        o.remove("access_token");
        return o;
    }

    private JSONObject trip(JSONObject t) throws Exception {
        JSONObject o = new JSONObject(t.toString());
        JSONArray ids = t.optJSONArray("angler_ids"), an = new JSONArray();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject a = find("anglers", ids.get(i));
            if (a != null) an.put(angler(a));
        }
        for (String k : new String[] {"start_video", "end_video", "start_video_cover", "end_video_cover"}) {
            if (o.isNull(k)) o.put(k, "");
        }
        if (!o.has("end_date")) o.put("end_date", JSONObject.NULL);
        return o.put("anglers", an).put("boat", boat(find("boats", t.opt("boat_id")))).put("scores", scores("trip_id", str(t, "id")));
    }

    private JSONObject score(JSONObject sc) throws Exception {
        JSONObject a = find("anglers", sc.opt("angler_id"));
        return new JSONObject(sc.toString()).put("angler", a == null ? JSONObject.NULL : angler(a))
                .put("score_type", orNull(find("score_types", sc.opt("score_type_id"))));
    }

    private JSONArray scores(String field, String value) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject sc : list("scores")) {
            if (field == null || String.valueOf(value).equals(str(sc, field))) out.put(score(sc));
        }
        return out;
    }

    // ---- helpers

    private List<JSONObject> list(String collection) throws Exception {
        JSONArray a = state.getJSONArray(collection);
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    private JSONObject find(String collection, Object id) throws Exception {
        if (id == null || JSONObject.NULL.equals(id)) return null;
        for (JSONObject o : list(collection)) {
            if (String.valueOf(id).equals(str(o, "id"))) return o;
        }
        return null;
    }

    private JSONObject need(String collection, String id, String what) throws Exception {
        JSONObject o = find(collection, id);
        if (o == null) throw new Fail(404, what, "not found");
        return o;
    }

    private int nextId(String collection) throws Exception {
        int max = 0;
        for (JSONObject o : list(collection)) max = Math.max(max, o.getInt("id"));
        return max + 1;
    }

    private static String str(JSONObject o, String key) {
        return o == null || o.isNull(key) ? null : String.valueOf(o.opt(key));
    }

    private static Object orNull(Object o) {
        return o == null ? JSONObject.NULL : o;
    }

    /** The fields of obj: from a JSON body (obj's object, or the whole body) or from "obj[key]" form parts. */
    private Map<String, String> fields(String obj) throws Exception {
        Map<String, String> m = new LinkedHashMap<>();
        if (json != null) {
            JSONObject o = json.optJSONObject(obj) != null ? json.optJSONObject(obj) : json;
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                m.put(k, str(o, k));
            }
        } else {
            for (Map.Entry<String, String> e : form.entrySet()) {
                String k = e.getKey();
                if (k.startsWith(obj + "[") && k.endsWith("]")) m.put(k.substring(obj.length() + 1, k.length() - 1), e.getValue());
            }
        }
        return m;
    }

    private static void copy(Map<String, String> from, JSONObject to, String... keys) throws Exception {
        for (String k : keys) {
            if (from.get(k) != null && !from.get(k).isEmpty()) to.put(k, from.get(k));
        }
    }

    private static void checkStatus(String status) {
        if (status == null || !status.matches("declared|active|ended|completed")) {
            throw new Fail(422, "status", "is not included in the list");
        }
    }

    private static String validDate(String field, String s) {
        String d = date(s);
        if (d == null) throw new Fail(422, field, "is invalid");
        return d;
    }

    /** A date in the app's pattern (a plain "yyyy-MM-dd" is that day at 00:00 local), or null if unreadable. */
    static String date(String s) {
        if (s == null) return null;
        for (String p : new String[] {DATE, "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd"}) {
            ParsePosition pos = new ParsePosition(0);
            Date d = new SimpleDateFormat(p, Locale.US).parse(s, pos);
            if (d != null && pos.getIndex() == s.length()) return new SimpleDateFormat(DATE, Locale.US).format(d);
        }
        return null;
    }

    /** "14:30:00" (as the app sends) becomes "02:30 PM"; anything else is kept. */
    static Object time(String s) {
        if (s.isEmpty()) return JSONObject.NULL;
        for (String p : new String[] {"HH:mm:ss", "HH:mm"}) {
            ParsePosition pos = new ParsePosition(0);
            Date d = new SimpleDateFormat(p, Locale.US).parse(s, pos);
            if (d != null && pos.getIndex() == s.length()) return new SimpleDateFormat("hh:mm a", Locale.US).format(d);
        }
        return s;
    }

    private Multipart file(String name) {
        for (Multipart p : files) {
            if (name.equals(p.name)) return p;
        }
        return null;
    }

    /** Stores an uploaded file under uploads/dir and returns its URL, or null when there is none. */
    private String save(Multipart p, String dir) throws IOException {
        if (p == null) return null;
        String name = p.filename.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.matches("\\.*")) name = "file";
        File d = new File(uploads, dir);
        d.mkdirs();
        File f = new File(d, name);
        for (int i = 1; f.exists(); i++) f = new File(d, i + "-" + name);
        Files.write(f.toPath(), p.data);
        return base + "/uploads/" + dir + "/" + f.getName();
    }
}
