/*
 * Robolectric tests that run a live session end to end through LiveHarness: a config starts the
 * foreground service, the service's lease polls a local live server, and the player component
 * plays the result. Each test gets a fresh harness and player in start() and closes them in
 * stop(). The only view of the server's requests is its stdout, so start() captures every printed
 * line containing " /api/" and the tests count those lines. The clock only moves when a test calls
 * LiveHarness.advance, mostly one second at a time through until().
 */
package uts.sdk.modules.winnerLivePlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.session.MediaSession;
import android.os.SystemClock;
import android.view.View;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveSessionTest {
    /**
     * Keeps the real stream so the capturing wrapper can forward to it and stop() can put it back.
     */
    private final PrintStream out = System.out;
    /** The live server's log lines ("GET /api/live/access?live_id=101 -> 200 code=200"), its only record of requests. */
    private final List<String> log = new CopyOnWriteArrayList<>();
    private LiveHarness live;
    private WinnerLivePlayerComponent player;

    @Before public void start() throws Exception {
        // Only println(String) is overridden, so only lines printed that way reach the log; every
        // line is still forwarded to the real output.
        System.setOut(new PrintStream(out, true) {
            @Override public void println(String line) { if (line.contains(" /api/")) log.add(line); super.println(line); }
        });
        live = new LiveHarness();
        player = live.loadPlayer();
    }
    /**
     * The harness is closed before System.out is restored, so lines printed during shutdown are
     * still captured.
     */
    @After public void stop() { live.close(); System.setOut(out); }

    /**
     * Plain substring match, so "-> 500" counts every failed request of any path, and "/access?"
     * counts every lease poll.
     */
    private int count(String part) { return (int) log.stream().filter(line -> line.contains(part)).count(); }

    /** Configures a session, waits until the lease's first poll has started the source, then plays it in the page. */
    private WinnerLiveService session(JSONObject config) {
        assertTrue(live.configure(config));
        // Read before awaitSource so the returned service is the one this config created.
        WinnerLiveService service = WinnerLiveService.current;
        live.awaitSource();
        player.play("artc://live.example/101", 1, true, true);
        return service;
    }

    /** Moves the clock on a second at a time (the lease polls every 10 s) until the condition holds. */
    private void until(BooleanSupplier condition) {
        // Each false check advances the clock by 1000 ms, so a poll due in 10 s is reached within
        // ten steps.
        live.waitFor(() -> { if (condition.getAsBoolean()) return true; LiveHarness.advance(1000); return false; });
    }

    @Test public void badConfigsAreRefusedAndAGoodOneRunsTheForegroundSessionAndItsLease() throws Exception {
        // The five bad configs are a zero id, an empty token, a non-HTTP base, a base that already
        // ends in "/api", and text that is not JSON; none of them may leave a service running.
        assertFalse(live.configure(live.config().put("id", 0)));
        assertFalse(live.configure(live.config().put("token", "")));
        assertFalse(live.configure(live.config().put("base", "ftp://127.0.0.1/")));
        assertFalse(live.configure(live.config().put("base", live.server.base() + "/api")));
        assertFalse(live.activity.configureLiveSession("{not json"));
        assertNull(WinnerLiveService.current);

        WinnerLiveService service = session(live.config());
        Notification notice = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notice.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        NotificationManager notices = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notices).getAllNotifications().size());
        // The media session field is private, so it is read by reflection to check that it is
        // active.
        Field controls = WinnerLiveService.class.getDeclaredField("controls");
        controls.setAccessible(true);
        assertTrue(((MediaSession) controls.get(service)).isActive());
        // One access request and one play-url request are expected from starting the session and
        // playing it once.
        assertEquals(1, count("GET /api/live/access?live_id=101 -> 200"));
        assertEquals(1, count("GET /api/live/play-url?id=101&live_client=android&playback_capability=android-rts2-only"));
    }

    @Test public void aNewStreamVersionRenewsTheSource() throws Exception {
        WinnerLiveService service = session(live.config());
        View first = service.host.getChildAt(0);
        live.live("stream_version", "v2");
        // Only the lease's next poll can see the new stream_version, so the clock is stepped until
        // the host's first child is a different view.
        until(() -> service.host.getChildAt(0) != first);
        assertTrue(service.host.getChildAt(0) instanceof WinnerLiveView);
        // A renewal logs a status request followed directly by a new play-url request.
        assertTrue(log.get(log.size() - 2).contains("/status?id=101") && log.get(log.size() - 1).contains("/play-url?id=101"));
    }

    /**
     * The three runs are refused by an empty viewer list, by a live status of 2, and by the user's
     * token missing from the server state.
     */
    @Test public void theSessionStopsWhenAccessTheLiveOrTheTokenIsRefused() throws Exception {
        for (int i = 0; i < 3; i++) {
            JSONObject state = LiveHarness.defaultState(), first = state.getJSONArray("lives").getJSONObject(0);
            if (i == 0) first.put("viewers", new JSONArray());
            else if (i == 1) first.put("status", 2);
            else state.getJSONObject("users").remove("user-token");
            live.state(state);
            // Clearing earlier playback events keeps await("stopped") from matching the previous
            // run's stop.
            live.playback.clear();
            assertTrue(live.configure(live.config()));
            player.play("artc://live.example/101", i, true, true);
            live.await("stopped");
            assertNull(WinnerLiveService.current);
        }
        // Across all three refused runs the server logs a single play-url request and a single
        // 401.
        assertEquals(1, count("/play-url?"));
        assertEquals(1, count("-> 401"));
    }

    @Test public void theSessionStopsWhenThePlayUrlExpiresAndAfterAMinuteOfFailingPolls() throws Exception {
        live.live("url_ttl", 5);
        session(live.config());
        // With a 5 s URL lifetime, the session must still be running at 4 s and must stop exactly
        // at 5 s.
        LiveHarness.advance(4000);
        assertFalse(live.has("stopped"));
        LiveHarness.advance(1000);
        assertTrue(live.has("stopped"));

        live.playback.clear();
        live.live("url_ttl", 600);
        session(live.config());
        long t = SystemClock.elapsedRealtime();
        // Writing "{" makes the server's state file invalid JSON, so every later poll is answered
        // with 500.
        Files.writeString(live.stateFile.toPath(), "{");
        // polls copies i because the lambda can only capture an effectively final local.
        for (int i = 1; i <= 5; i++) { int polls = i; until(() -> count("-> 500") >= polls); }
        // Advances by the difference so the clock lands exactly on t + 69 s, however far the five
        // waits moved it; the session must stop only at t + 70 s.
        LiveHarness.advance(t + 69000 - SystemClock.elapsedRealtime());
        assertFalse(live.has("stopped"));
        LiveHarness.advance(1000);
        assertTrue(live.has("stopped"));
    }

    @Test public void aGuestIsRefreshedAndAKickedViewerIsStoppedOnceInTheBackground() throws Exception {
        // The server marks the guest instance "g-1" as kicked, and the config below uses that
        // instance id.
        live.state(LiveHarness.defaultState().put("kicked", new JSONArray().put("g-1")));
        session(live.config().put("token", "").put("guestToken", "guest-token").put("identity", "guest:42")
            .put("guestExpiresAt", System.currentTimeMillis() + 60000).put("guestInstanceId", "g-1"));
        JSONObject guest = new JSONObject(live.activity.getLiveGuestSession());
        assertNotEquals("guest-token", guest.getString("guest_token"));
        assertEquals("42", guest.getString("guest_id"));
        // expires_at is in seconds, so the current time is divided by 1000; the refreshed guest
        // must be valid for more than 3000 s.
        assertTrue(guest.getLong("expires_at") > System.currentTimeMillis() / 1000 + 3000);
        assertEquals(1, count("POST /api/live/guest/session -> 200"));
        // No heartbeat is sent while the app is in the foreground.
        assertEquals(0, count("heartbeat"));
        // Moving the app to the background is what leads to a heartbeat, and the kicked guest is
        // then stopped after exactly one.
        live.app.pause().stop();
        until(() -> live.has("stopped"));
        assertEquals(1, count("POST /api/live/viewer/heartbeat -> 200"));
    }

    @Test public void qoeIsUploadedOnceForASignedInAbrSessionAndNeverForAGuest() throws Exception {
        JSONArray tiers = new JSONArray()
            .put(new JSONObject().put("key", "rts").put("protocol", "artc").put("mode", "half_second").put("url", "artc://live.example/101"))
            .put(new JSONObject().put("key", "sd_flv").put("protocol", "flv").put("mode", "").put("url", "https://live.example/101.flv"));
        live.live("abr_enabled", 1);
        live.live("tiers", tiers);
        // The config's playback block repeats the server's tiers, with ABR on and an
        // android-abr-v1 capability.
        JSONObject abr = live.config().put("capability", "android-abr-v1").put("playback",
            new JSONObject().put("rts_mode", "half_second").put("abr_enabled", 1).put("play_tiers", tiers));
        session(abr);
        until(() -> !live.server.qoe().isEmpty());
        int polls = count("/access?");
        // Three more lease polls after the first upload show that the upload is not repeated on
        // later polls.
        until(() -> count("/access?") > polls + 2);
        assertEquals(1, count("POST /api/live/qoe"));
        assertEquals("101", live.server.qoe().get(0).getString("live_id"));

        // The signed-in session is ended explicitly before the guest session is configured.
        WinnerLiveService.current.end();
        // put changes abr itself, so the guest config keeps every ABR setting and only blanks the
        // user token and adds a guest token.
        session(abr.put("token", "").put("guestToken", "guest-token"));
        long t = SystemClock.elapsedRealtime();
        // Eighty seconds of guest playback, eight poll periods, must not add a second QoE upload.
        until(() -> SystemClock.elapsedRealtime() > t + 80000);
        assertEquals(1, count("POST /api/live/qoe"));
    }
}
