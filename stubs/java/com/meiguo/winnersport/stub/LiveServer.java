/*
 * Stand-in for the live server named by the session config's "base", the server that
 * WinnerLiveLease polls. It is a plain in-process HTTP server (the JDK's com.sun.net.httpserver)
 * bound to 127.0.0.1, for tests and the example. It answers the six endpoints the lease calls,
 * from a JSON state file, its own memory (issued guest sessions, stored QoE batches) and the
 * clock; there are no canned answers. Answers are {"code":200,"data":{...}}; an unknown user
 * token gets HTTP 401, an unknown or expired guest token gets code 401 with
 * data.guest_session_expired 1, a caller who may not view gets code 403, an unknown live code 404,
 * an unknown path HTTP 404 and an unreadable state file HTTP 500 (the lease retries that).
 *
 * The state file is re-read on every request, so a test can end a live, bump its stream
 * version, revoke access or kick a viewer by rewriting it:
 *   {"users":  {"<token>": "user:7", "<token2>": {"identity": "user:8", "expires_at": <epoch s>}},
 *    "guests": {"<guest token>": {"guest_id": "42", "expires_at": <epoch s>}},
 *    "guest_ttl": 3600,                      // lifetime in seconds of issued guest sessions
 *    "kicked": ["<instance_id>", ...],       // heartbeats from these get viewer_kicked 1
 *    "lives": [{"id": 101, "title": "...", "owner": "user:9", "status": 1,
 *               "stream_version": "v1", "rts_enabled": 1, "rts_mode": "half_second",
 *               "hls_available": 1, "abr_enabled": 1, "quality_version": 3, "url_ttl": 600,
 *               "rts_play_url": "artc://...", "play_url": "https://....flv",
 *               "tiers": [{"key": "rts", "protocol": "artc", "mode": "half_second", "url": "artc://..."},
 *                         {"key": "sd_flv", "protocol": "flv", "mode": "", "url": "https://...", "url_ttl": 60}],
 *               "viewers": ["user:7", "guest:*"]}]}
 * Viewers are identities ("user:7", "guest:42"), "<prefix>:*" for any identity with that prefix,
 * or "*" for everyone; the "owner" gets can_view_own_live 1. URL expiries are now + url_ttl
 * (a tier's own url_ttl wins). Tiers are listed, and their keys given as abr_tier_keys, only to a
 * signed-in caller whose playback_capability is android-abr-v1 or android-rts-quality-v1 while
 * the live's abr_enabled is 1. Issued guests are "guest:<n>", n counting from 1 and skipping
 * guest_ids listed in the file; a refresh with a valid guest token keeps its guest_id, and a
 * missing, unknown or expired one gets a new guest.
 */
package com.meiguo.winnersport.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LiveServer {
    /** An answer: HTTP status plus JSON body. */
    private record Reply(int http, JSONObject body) {}
    /** A guest session this server issued: its id and expiry in epoch seconds. */
    private record Guest(String id, long expiresAt) {}
    /** Thrown by handlers to answer at once. */
    private static final class Answer extends Exception {
        final Reply reply;
        Answer(Reply reply) { super(null, null, false, false); this.reply = reply; }
    }

    private final File state;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final Map<String, Guest> guests = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> qoe = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private int nextGuest = 1;

    public LiveServer(int port, File state) {
        this.state = state;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }
    public String base() { return "http://127.0.0.1:" + port(); }
    public void close() { server.stop(0); pool.shutdownNow(); }
    /** The form fields of each stored QoE batch, oldest first. */
    public synchronized List<JSONObject> qoe() { return new ArrayList<>(qoe.values()); }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Reply reply;
        try {
            Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
            Map<String, String> body = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject s = new JSONObject(Files.readString(state.toPath()));
            long now = System.currentTimeMillis() / 1000;
            reply = switch (method + " " + path) {
                case "POST /api/live/guest/session" -> guestSession(exchange, s, now);
                case "GET /api/live/access" -> access(who(exchange, s, now), live(s, query.get("live_id")));
                case "GET /api/live/status" -> playback(exchange, s, query, now, false);
                case "GET /api/live/play-url" -> playback(exchange, s, query, now, true);
                case "POST /api/live/viewer/heartbeat" -> heartbeat(exchange, s, body, now);
                case "POST /api/live/qoe" -> storeQoe(exchange, s, body, now);
                default -> error(404, 404, "not found", null);
            };
        } catch (Answer a) {
            reply = a.reply;
        } catch (Exception e) {
            reply = error(500, 500, "server error: " + e, null);
        }
        byte[] bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        System.out.println(method + " " + exchange.getRequestURI() + " -> " + reply.http + " code=" + reply.body.optInt("code"));
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.http, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    /** Issues a guest session, or refreshes the one whose valid token the request carries. */
    private Reply guestSession(HttpExchange exchange, JSONObject s, long now) {
        String held = header(exchange, "X-Live-Guest-Token");
        Guest current = held.isEmpty() ? null : guest(s, held, now);
        String id;
        synchronized (this) {
            JSONObject listed = s.optJSONObject("guests");
            Set<String> taken = new HashSet<>();
            if (listed != null) for (Iterator<String> keys = listed.keys(); keys.hasNext(); ) {
                JSONObject g = listed.optJSONObject(keys.next());
                if (g != null) taken.add(g.optString("guest_id"));
            }
            if (current != null) id = current.id;
            else do id = String.valueOf(nextGuest++); while (taken.contains(id));
        }
        byte[] secret = new byte[16];
        random.nextBytes(secret);
        String token = HexFormat.of().formatHex(secret);
        long expires = now + s.optLong("guest_ttl", 3600);
        guests.put(token, new Guest(id, expires));
        return ok(obj("guest_token", token, "guest_id", id, "expires_at", expires));
    }

    private Reply access(String who, JSONObject live) {
        return ok(obj("can_view_live", live != null && viewer(live, who) ? 1 : 0,
            "can_view_own_live", live != null && who.equals(live.optString("owner")) ? 1 : 0));
    }

    /** GET status (full false) or play-url (full true) for a caller who may view the live. */
    private Reply playback(HttpExchange exchange, JSONObject s, Map<String, String> query, long now, boolean full) throws Answer {
        String who = who(exchange, s, now);
        JSONObject live = live(s, query.get("id"));
        if (live == null) return error(200, 404, "live not found", null);
        if (!viewer(live, who) && !who.equals(live.optString("owner"))) return error(200, 403, "no access to this live", null);
        String capability = query.getOrDefault("playback_capability", "");
        boolean abr = !who.startsWith("guest:") && live.optInt("abr_enabled") == 1
            && (capability.equals("android-abr-v1") || capability.equals("android-rts-quality-v1"));
        long ttl = live.optLong("url_ttl", 600);
        JSONArray tiers = new JSONArray(), keys = new JSONArray();
        JSONArray listed = live.optJSONArray("tiers");
        if (abr && listed != null) for (int i = 0; i < listed.length(); i++) {
            JSONObject t = listed.optJSONObject(i);
            if (t == null) continue;
            tiers.put(obj("key", t.optString("key"), "protocol", t.optString("protocol"), "mode", t.optString("mode"),
                "url", t.optString("url"), "expires_at", now + t.optLong("url_ttl", ttl)));
            keys.put(t.optString("key"));
        }
        JSONObject data = obj("id", live.optLong("id"), "status", live.optInt("status"),
            "stream_version", live.optString("stream_version"), "rts_enabled", live.optInt("rts_enabled"),
            "rts_mode", live.optString("rts_mode"), "abr_enabled", live.optInt("abr_enabled"),
            "abr_tier_keys", keys, "server_timestamp", now);
        if (!full) return ok(data);
        return ok(with(data, "title", live.optString("title"), "hls_available", live.optInt("hls_available", 1),
            "quality_version", live.optInt("quality_version"),
            "rts_play_url", live.optString("rts_play_url"), "rts_play_url_expires_at", now + ttl,
            "play_url", live.optString("play_url"), "play_url_expires_at", now + ttl, "play_tiers", tiers));
    }

    private Reply heartbeat(HttpExchange exchange, JSONObject s, Map<String, String> form, long now) throws Answer {
        who(exchange, s, now);
        if (live(s, form.get("live_id")) == null) return error(200, 404, "live not found", null);
        JSONArray kicked = s.optJSONArray("kicked");
        boolean out = false;
        if (kicked != null) for (int i = 0; i < kicked.length(); i++) out |= kicked.optString(i).equals(form.get("instance_id"));
        return ok(obj("viewer_kicked", out ? 1 : 0));
    }

    /** Stores a signed-in viewer's batch once per batch_id; a repeat is acknowledged only. */
    private Reply storeQoe(HttpExchange exchange, JSONObject s, Map<String, String> form, long now) throws Answer {
        if (who(exchange, s, now).startsWith("guest:")) return error(200, 403, "qoe is for signed-in viewers", null);
        if (live(s, form.get("live_id")) == null) return error(200, 404, "live not found", null);
        String batch = form.getOrDefault("batch_id", "");
        if (batch.isEmpty()) return error(200, 400, "batch_id missing", null);
        boolean stored;
        synchronized (this) {
            stored = !qoe.containsKey(batch);
            if (stored) qoe.put(batch, new JSONObject(form));
        }
        return ok(obj("batch_id", batch, "stored", stored ? 1 : 0));
    }

    /**
     * The caller's identity: a user from the file by Authorization (else HTTP 401), or a guest by
     * X-Live-Guest-Token (else code 401 with guest_session_expired 1).
     */
    private String who(HttpExchange exchange, JSONObject s, long now) throws Answer {
        String token = header(exchange, "Authorization");
        if (!token.isEmpty()) {
            JSONObject users = s.optJSONObject("users");
            Object entry = users == null ? null : users.opt(token);
            if (entry instanceof String identity) return identity;
            if (entry instanceof JSONObject u && (u.optLong("expires_at") == 0 || u.optLong("expires_at") > now)) return u.optString("identity");
            throw new Answer(error(401, 401, "session expired", obj("session_expired", 1)));
        }
        String held = header(exchange, "X-Live-Guest-Token");
        Guest g = held.isEmpty() ? null : guest(s, held, now);
        if (g == null) throw new Answer(error(200, 401, "guest session expired", obj("guest_session_expired", 1)));
        return "guest:" + g.id;
    }

    /** An unexpired guest session, issued here or listed in the file, or null. */
    private Guest guest(JSONObject s, String token, long now) {
        Guest g = guests.get(token);
        JSONObject listed = s.optJSONObject("guests") == null ? null : s.optJSONObject("guests").optJSONObject(token);
        if (g == null && listed != null) g = new Guest(listed.optString("guest_id"), listed.optLong("expires_at"));
        return g != null && g.expiresAt > now ? g : null;
    }

    private static JSONObject live(JSONObject s, String id) {
        JSONArray lives = s.optJSONArray("lives");
        if (lives != null && id != null) for (int i = 0; i < lives.length(); i++) {
            JSONObject live = lives.optJSONObject(i);
            if (live != null && String.valueOf(live.optLong("id")).equals(id)) return live;
        }
        return null;
    }

    private static boolean viewer(JSONObject live, String who) {
        JSONArray viewers = live.optJSONArray("viewers");
        if (viewers != null) for (int i = 0; i < viewers.length(); i++) {
            String v = viewers.optString(i);
            if (v.equals("*") || v.equals(who) || v.endsWith(":*") && who.startsWith(v.substring(0, v.length() - 1))) return true;
        }
        return false;
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value.trim();
    }

    private static Map<String, String> form(String text) {
        Map<String, String> result = new HashMap<>();
        if (text != null && !text.isEmpty()) for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }

    private static Reply ok(JSONObject data) { return new Reply(200, obj("code", 200, "data", data)); }
    private static Reply error(int http, int code, String message, JSONObject data) {
        return new Reply(http, obj("code", code, "message", message, "data", data));
    }
    /** A JSON object of key, value pairs (a null value is left out). */
    private static JSONObject obj(Object... pairs) { return with(new JSONObject(), pairs); }
    private static JSONObject with(JSONObject into, Object... pairs) {
        try {
            for (int i = 0; i < pairs.length; i += 2) into.putOpt((String) pairs[i], pairs[i + 1]);
            return into;
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
