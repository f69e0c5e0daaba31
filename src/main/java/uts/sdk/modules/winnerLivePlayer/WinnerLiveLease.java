/*
 * Keeps a live playback session authorized by polling the live server while the player runs. A
 * one-second tick on the main looper checks local deadlines and, at most every ten seconds, hands
 * one poll to a single background thread. That poll runs the guest token refresh, access check,
 * status or play-URL fetch, viewer heartbeat and QoE upload in order. The outcome is posted back
 * to the main thread, which renews the owner, moves the expiry deadline, or calls owner.end() on
 * denial, expiry or sixty seconds of failing polls. start() begins ticking, and close() stops the
 * tick, the worker thread and any open connection.
 */
package uts.sdk.modules.winnerLivePlayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields without volatile are read and written only on the main looper, inside the tick or its
 * posted result; the volatile ones are also read on the network thread or by close().
 */
final class WinnerLiveLease {
    private final WinnerLiveService owner;
    private final JSONObject config;
    /**
     * A lease is a guest lease exactly when the config carries no "token", and this decides the
     * auth header and which checks apply.
     */
    private final boolean guest;
    private final String instance;
    /**
     * Replaced on the network thread when the guest session is refreshed, so later requests and
     * guestCredential() pick up the new token.
     */
    private volatile String guestToken;
    /**
     * Wall-clock milliseconds, unlike expiresAt, because it is compared with
     * System.currentTimeMillis() and sent to the server in seconds.
     */
    private volatile long guestExpiresAt;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * The request in flight, kept so close() can disconnect it from the main thread and unblock
     * the worker.
     */
    private volatile HttpURLConnection connection;
    private volatile boolean closed;
    /**
     * True while a poll is on the network thread, so the one-second tick never starts a second
     * overlapping poll.
     */
    private boolean busy;
    /**
     * elapsedRealtime deadline for the playback URL; 0 means no deadline, and the tick ends the
     * session once it is reached.
     */
    private long expiresAt;
    /**
     * elapsedRealtime time before which the tick skips polling; recoverAfter() moves it to delay a
     * retry.
     */
    private long nextPollAt;
    /**
     * elapsedRealtime time after which continued polling failure ends the session; 0 while the
     * last poll succeeded.
     */
    private long failureDeadline;
    /**
     * While set, the next poll fetches a fresh play URL instead of only the status; cleared once a
     * result renews the deadline.
     */
    boolean reconnecting;
    /**
     * Holds String.valueOf of the last abr_tier_keys array, which is "null" when the server sent
     * none, so a change in tier list can be detected.
     */
    private volatile String tierKeys = "";
    /**
     * Denied makes a poll terminal and ends the session; Temporary only counts toward the
     * sixty-second failure deadline.
     */
    private static final class Denied extends Exception {}
    private static final class Temporary extends Exception {}
    WinnerLiveLease(WinnerLiveService owner, JSONObject config) {
        this.owner = owner;
        this.config = config;
        long at = config.optLong("expiresAt");
        // Converts the wall-clock expiry into an elapsedRealtime deadline so clock changes cannot
        // shift it; with expiresAt 120000 ms ahead the deadline is now plus 120000, and a past
        // value gives now, ending the session on the first tick.
        expiresAt = at > 0 ? SystemClock.elapsedRealtime() + Math.max(0L, at - System.currentTimeMillis()) : 0;
        guest = config.optString("token").isEmpty();
        guestToken = config.optString("guestToken");
        guestExpiresAt = config.optLong("guestExpiresAt");
        // A guest reuses a given guestInstanceId so the server sees the same viewer; otherwise a
        // random "native_" id with the dashes removed is made for this lease.
        instance = guest && !config.optString("guestInstanceId").isEmpty()
            ? config.optString("guestInstanceId")
            : "native_" + UUID.randomUUID().toString().replace("-", "");
    }
    /**
     * Builds the guest session as JSON for handing on, returning an empty string for signed-in
     * leases, after close(), or if building fails.
     */
    String guestCredential() {
        if (!guest || closed) return "";
        try {
            JSONObject value = new JSONObject();
            value.put("guest_token", guestToken);
            value.put("guest_id", config.optString("identity").replaceFirst("^guest:", ""));
            // The server side uses seconds, so the millisecond expiry is divided by 1000 here and
            // multiplied back when read in the poll.
            value.put("expires_at", guestExpiresAt / 1000L);
            value.put("live_id", config.optLong("id"));
            value.put("stream_version", config.optString("version"));
            value.put("guest_instance_id", instance);
            return value.toString();
        } catch (Exception ignored) {
            return "";
        }
    }
    /**
     * The tick reschedules itself, so one post starts the whole loop.
     */
    void start() { main.post(tick); }
    void recover() { recoverAfter(2000); }
    /**
     * Forces a play-URL fetch after delayMs; removing the tick before reposting keeps a single
     * tick chain, and the new tick still checks deadlines but skips polling until nextPollAt.
     */
    void recoverAfter(long delayMs) {
        reconnecting = true;
        nextPollAt = SystemClock.elapsedRealtime() + delayMs;
        main.removeCallbacks(tick);
        main.post(tick);
    }
    /**
     * Guests are always limited to "android-rts2-only"; signed-in users get the configured
     * capability only when it is one of the two known values.
     */
    private String capability() {
        if (guest) return "android-rts2-only";
        if ("android-rts-quality-v1".equals(config.optString("capability"))) return "android-rts-quality-v1";
        if ("android-abr-v1".equals(config.optString("capability"))) return "android-abr-v1";
        return "android-rts2-only";
    }

    /**
     * Returns the expiry, in server seconds, of the tier the owner is playing, falling back to the
     * RTS or plain URL expiry; a missing field yields 0, which the caller treats as already
     * expired.
     */
    private long playbackExpiry(JSONObject playback) {
        JSONArray tiers = playback.optJSONArray("play_tiers");
        if (tiers != null) for (int i = 0; i < tiers.length(); i++) {
            JSONObject item = tiers.optJSONObject(i);
            if (item != null && owner.currentTier().equals(item.optString("key"))) return item.optLong("expires_at");
        }
        return playback.optInt("rts_enabled") == 1
            ? playback.optLong("rts_play_url_expires_at") : playback.optLong("play_url_expires_at");
    }
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (closed) return;
            long now = SystemClock.elapsedRealtime();
            // Either deadline passing ends playback before anything else is scheduled, which stops
            // the loop.
            if ((failureDeadline > 0 && now >= failureDeadline) || (expiresAt > 0 && now >= expiresAt)) {
                owner.end();
                return;
            }
            // Rescheduling comes before the busy and interval checks so the loop keeps running
            // while a poll is out or waiting.
            main.postDelayed(this, 1000);
            if (busy || now < nextPollAt) return;
            nextPollAt = now + 10000;
            // Setting the failure deadline at poll start bounds a hung poll: if no result arrives
            // within 60000 ms the tick ends the session.
            if (failureDeadline == 0) failureDeadline = now + 60000;
            busy = true;
            // Owner state is sampled here on the main thread and only these copies are used by the
            // worker.
            final boolean hidden = owner.retained || owner.background;
            boolean abr = owner.abrManaged();
            final boolean abrEnabled = owner.abrEnabled();
            final String suffix = "&live_client=android&playback_capability=" + capability()
                + "&current_tier=" + owner.currentTier();
            final JSONObject qoe = guest ? null : owner.qoeBatch();
            // A play URL is wanted when reconnecting or within five minutes of expiry; with
            // expiresAt 0 this is always true, so every poll fetches the play URL.
            final boolean wantPlay = reconnecting || expiresAt <= SystemClock.elapsedRealtime() + 300000;
            // The worker reads the captured values and config, and all lease state changes are
            // posted back to the main looper.
            network.execute(() -> {
                JSONObject result = null;
                boolean terminal = false;
                boolean temporary = false;
                boolean qoeSaved = false;
                try {
                    // Guests refresh their session token shortly before it runs out.
                    if (guest && guestExpiresAt <= System.currentTimeMillis() + 300000) {
                        JSONObject response = request("/api/live/guest/session", "client=android");
                        requireSuccess(response);
                        JSONObject data = response.optJSONObject("data");
                        // Besides requireSuccess, a refreshed token must be non-empty and not
                        // already expired, or the guest cannot continue.
                        if (response.optInt("code") != 200 || data == null
                                || data.optString("guest_token").isEmpty()
                                || data.optLong("expires_at") * 1000 <= System.currentTimeMillis()) throw new Denied();
                        String expected = config.optString("identity");
                        // If an identity is configured, the refreshed session must belong to the
                        // same guest, for example "guest:42" for guest_id 42.
                        if (!expected.isEmpty() && !expected.equals("guest:" + data.optString("guest_id"))) throw new Denied();
                        guestToken = data.optString("guest_token");
                        guestExpiresAt = data.optLong("expires_at") * 1000;
                    }
                    JSONObject access = get("/api/live/access?live_id=" + config.optLong("id"));
                    requireSuccess(access);
                    JSONObject data = access.optJSONObject("data");
                    // Access is refused only when both the general and the own-live view flags are
                    // not 1.
                    terminal = access.optInt("code") != 200 || data == null
                        || (data.optInt("can_view_live") != 1 && data.optInt("can_view_own_live") != 1);
                    if (!terminal) {
                        JSONObject poll = get((wantPlay ? "/api/live/play-url?id=" : "/api/live/status?id=")
                            + config.optLong("id") + suffix);
                        requireSuccess(poll);
                        result = poll.optJSONObject("data");
                        terminal = poll.optInt("code") != 200 || result == null;
                        if (terminal) {
                            result = null;
                        } else {
                            // Status comes from the top-level field or the nested "live" object;
                            // if neither exists it is -1, and anything but 1 ends the session.
                            int status = result.has("status")
                                ? result.optInt("status") : result.optJSONObject("live") == null
                                ? -1 : result.optJSONObject("live").optInt("status");
                            terminal = status != 1;
                            // The heartbeat is sent only while the owner is retained or in the
                            // background, and a kicked viewer ends the session.
                            if (!terminal && hidden) {
                                JSONObject heartbeat = request("/api/live/viewer/heartbeat", "live_id="
                                    + config.optLong("id") + "&stream_version="
                                    + URLEncoder.encode(result.optString("stream_version", config.optString("version")), "UTF-8")
                                    + "&instance_id=" + instance);
                                requireSuccess(heartbeat);
                                JSONObject heartbeatData = heartbeat.optJSONObject("data");
                                terminal = heartbeat.optInt("code") != 200
                                    || (heartbeatData != null && heartbeatData.optInt("viewer_kicked") == 1);
                            }
                            // In status mode result becomes either a fresh play-URL payload or
                            // null, and null means the poll succeeded with nothing to renew.
                            if (!wantPlay) {
                                // A fresh play URL is only fetched when the stream setup changed.
                                if (!result.optString("stream_version", config.optString("version"))
                                        .equals(config.optString("version"))
                                        || ("android-rts-quality-v1".equals(capability())
                                        && !String.valueOf(result.optJSONArray("abr_tier_keys")).equals(tierKeys))
                                        || (abr && (result.optInt("abr_enabled") != (abrEnabled ? 1 : 0) || result.optInt("rts_enabled") != 1))) {
                                    JSONObject play = get("/api/live/play-url?id=" + config.optLong("id") + suffix);
                                    requireSuccess(play);
                                    result = play.optJSONObject("data");
                                    // Here a missing status defaults to 1, so only an explicit
                                    // non-live status is terminal.
                                    terminal = result == null || result.optInt("status", 1) != 1;
                                } else {
                                    result = null;
                                }
                            }
                            // Compares server seconds with the playback expiry; for example
                            // server_timestamp 1000 against an expiry of 1000 is already terminal.
                            if (result != null && result.optLong("server_timestamp", System.currentTimeMillis() / 1000)
                                    >= playbackExpiry(result)) terminal = true;
                        }
                    }
                } catch (Denied ignored) {
                    result = null;
                    terminal = true;
                } catch (Temporary ignored) {
                    result = null;
                    temporary = true;
                } catch (Exception ignored) {
                    result = null;
                    temporary = true;
                }
                // QoE is uploaded only after a fully successful poll and only for signed-in users,
                // and the owner is told only when the server answered code 200.
                if (!terminal && !temporary && qoe != null) {
                    try {
                        String body = "live_id=" + config.optLong("id") + "&stream_version="
                            + URLEncoder.encode(qoe.optString("stream_version"), "UTF-8")
                            + "&view_id=" + qoe.optString("view_id")
                            + "&batch_id=" + qoe.optString("batch_id")
                            + "&metrics=" + URLEncoder.encode(qoe.optString("metrics"), "UTF-8");
                        qoeSaved = request("/api/live/qoe", body).optInt("code") == 200;
                    } catch (Exception ignored) {
                        qoeSaved = false;
                    }
                }
                // Effectively final copies for the lambda posted to the main looper.
                boolean sessionOver = terminal;
                boolean pollFailed = terminal || temporary;
                JSONObject finalResult = result;
                boolean qoeAccepted = qoeSaved;
                main.post(() -> {
                    // busy is cleared even after close(), so the flag never stays set by a poll
                    // that returns late.
                    busy = false;
                    if (closed) return;
                    if (qoeAccepted) owner.qoeAccepted(qoe);
                    // leaseFailed() is reported for both terminal and temporary outcomes, before
                    // end() for terminal ones.
                    if (pollFailed) owner.leaseFailed();
                    if (sessionOver) {
                        owner.end();
                    } else {
                        // Success clears the failure deadline; a temporary failure keeps an
                        // existing deadline so repeated failures still end the session sixty
                        // seconds after the first.
                        if (!pollFailed) failureDeadline = 0;
                        else if (failureDeadline == 0) failureDeadline = SystemClock.elapsedRealtime() + 60000;
                        if (finalResult != null) {
                            owner.renew(finalResult);
                            tierKeys = String.valueOf(finalResult.optJSONArray("abr_tier_keys"));
                            if (!closed) {
                                long end = playbackExpiry(finalResult);
                                long server = finalResult.optLong("server_timestamp", System.currentTimeMillis() / 1000);
                                // The server gap is in seconds; with expiry 1000 and
                                // server_timestamp 940 the new deadline is sixty seconds from now,
                                // and a negative gap is clamped to zero.
                                expiresAt = SystemClock.elapsedRealtime() + Math.max(0L, end - server) * 1000;
                                reconnecting = false;
                            }
                        }
                    }
                });
            });
        }
    };
    private JSONObject get(String path) throws Exception { return request(path, null); }

    /**
     * Session flags in data deny even with code 200; a non-200 code is Temporary only when data
     * says retryable is 1 and session_expired is present and 0, otherwise Denied.
     */
    private static void requireSuccess(JSONObject root) throws Denied, Temporary {
        JSONObject data = root.optJSONObject("data");
        if (data != null && (data.optInt("session_expired") == 1
                || data.optInt("guest_session_expired") == 1
                || data.optInt("login_required") == 1
                || data.optInt("viewer_kicked") == 1)) throw new Denied();
        if (root.optInt("code") == 200) return;
        if (data != null && data.optInt("retryable") == 1 && data.has("session_expired")
                && data.optInt("session_expired") == 0) throw new Temporary();
        throw new Denied();
    }
    /**
     * Sends a GET when body is null or a form POST otherwise, and returns the parsed JSON root;
     * only HTTP 200 bodies are parsed.
     */
    private JSONObject request(String path, String body) throws Exception {
        if (closed) throw new IllegalStateException();
        HttpURLConnection http = (HttpURLConnection) new URL(
            config.optString("base").replaceAll("/+$", "") + path).openConnection();
        connection = http;
        // Redirects are not followed, so a redirect reply reaches the status checks and counts as
        // a temporary failure.
        http.setInstanceFollowRedirects(false);
        http.setConnectTimeout(8000);
        http.setReadTimeout(8000);
        if (guest) http.setRequestProperty("X-Live-Guest-Token", guestToken);
        else http.setRequestProperty("Authorization", config.optString("token"));
        http.setRequestProperty("Accept", "application/json");
        try {
            if (body != null) {
                byte[] bytes = body.getBytes("UTF-8");
                http.setRequestMethod("POST");
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                http.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = http.getOutputStream()) { output.write(bytes); }
            }
            int code = http.getResponseCode();
            // Client errors other than 408 and 429 are Denied and end the session; those two, 5xx
            // and other codes are retried.
            if (code >= 400 && code < 500 && code != 408 && code != 429) throw new Denied();
            if (code != 200) throw new IllegalStateException();
            try (InputStream input = http.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Reading stops once the body would pass 524288 bytes or the lease closes,
                    // which fails the poll as temporary.
                    if (closed || output.size() + read > 524288) throw new IllegalStateException();
                    output.write(buffer, 0, read);
                }
                JSONObject response = new JSONObject(output.toString("UTF-8"));
                JSONObject data = response.optJSONObject("data");
                // Guest session flags are also checked here so every guest request, including
                // heartbeat and QoE, turns them into Denied.
                if (guest && data != null && (data.optInt("guest_session_expired") == 1
                        || data.optInt("login_required") == 1)) throw new Denied();
                return response;
            }
        } finally {
            http.disconnect();
            // Cleared only if no other request has replaced it, so close() never disconnects a
            // stale object.
            if (connection == http) connection = null;
        }
    }
    void close() {
        closed = true;
        // Removes the tick and any result still queued from the worker, so no owner callback runs
        // after close().
        main.removeCallbacksAndMessages(null);
        HttpURLConnection active = connection;
        if (active != null) active.disconnect();
        // shutdownNow interrupts the worker, and request() refuses to start new connections once
        // closed is set.
        network.shutdownNow();
    }
}
