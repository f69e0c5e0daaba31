/*
 * Drives a live session's user controls from the system's side under Robolectric: the mini
 * window's drag, pinch and tap, picture-in-picture entry and exit, notification buttons,
 * media-session commands, audio focus, the noisy and screen-off broadcasts, and the activity's
 * query methods. Each test gets a fresh LiveHarness in @Before, and @After closes it, which ends
 * any running session. play() is the shared path to a playing session with a first frame. The
 * PipParams and Sessions shadows capture what the code hands to the system, so tests can check or
 * drive it.
 */
package uts.sdk.modules.winnerLivePlayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.os.*;
import android.view.*;
import android.webkit.WebView;
import java.io.*;
import java.util.*;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class LiveControlsTest {
    private LiveHarness live;

    @Before public void start() throws Exception { live = new LiveHarness(); }
    @After public void stop() { live.close(); }

    /** A playing session: configure, load the player, play artc:// over WebRTS, then the web page's first frame. */
    private WinnerLiveService play() throws Exception {
        live.configure(live.config());
        live.loadPlayer().play("artc://live.example/101", 1, true, true);
        WebView[] web = new WebView[1];
        live.waitFor(() -> (web[0] = LiveHarness.find(live.body, WebView.class)) != null);
        // Before the bridge reports a first frame, minimizeLiveSession refuses; the mini-window
        // test expects it to succeed once firstframe has arrived.
        assertFalse(live.activity.minimizeLiveSession());
        ((WinnerWebRtsView.PlaybackBridge) shadowOf(web[0]).getJavascriptInterface("WinnerRts"))
            .playback("{\"type\":\"firstframe\",\"width\":1280,\"height\":720}");
        // Blocks until the page's playback list has the firstframe event, so the caller can act on
        // a fully started session.
        live.await("firstframe");
        return WinnerLiveService.current;
    }

    /**
     * Searches the whole decor view by content description and returns the first match; with no
     * match, get(0) throws IndexOutOfBoundsException.
     */
    private View described(String text) {
        ArrayList<View> out = new ArrayList<>();
        live.activity.getWindow().getDecorView().findViewsWithText(out, text, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return out.get(0);
    }

    /**
     * Coordinates come in x,y pairs, one pointer each, with ids 0..n-1; an odd trailing value is
     * dropped because n = length / 2.
     */
    private static void touch(View glass, int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = new MotionEvent.PointerProperties(); ids[i].id = i; ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            at[i] = new MotionEvent.PointerCoords(); at[i].x = xy[2 * i]; at[i].y = xy[2 * i + 1];
        }
        // The event goes straight to the given view, not through the window, so only that view's
        // touch handling is exercised.
        glass.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, n, ids, at, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    @Test public void miniWindowMovesScalesRestoresAndCloses() throws Exception {
        play();
        assertTrue(live.activity.minimizeLiveSession());
        LiveHarness.idle();
        View glass = described("返回直播间"), overlay = (View) glass.getParent();
        assertSame(live.activity.getWindow().getDecorView(), overlay.getParent());  // 320x470 dp at density 1
        assertNotNull(LiveHarness.find(overlay, WinnerLiveView.class));
        assertEquals(List.of(128f, 250f, 180, 112), List.of(overlay.getX(), overlay.getY(), overlay.getWidth(), overlay.getHeight()));
        touch(glass, MotionEvent.ACTION_DOWN, 100, 100);
        touch(glass, MotionEvent.ACTION_MOVE, 60, 80);
        // A drag from (100,100) to (60,80) moves the window by (-40,-20), so (128,250) becomes
        // (88,230).
        assertEquals(List.of(88f, 230f), List.of(overlay.getX(), overlay.getY()));
        touch(glass, MotionEvent.ACTION_MOVE, 0, 1000);
        // The finger's offset asks for (88 - 60, 230 + 900) = (28, 1130). x keeps 28, but y stops
        // at 334, which is 470 - 112 - 334 = 24 px above the bottom.
        touch(glass, MotionEvent.ACTION_UP, 0, 1000);
        assertEquals(List.of(28f, 334f), List.of(overlay.getX(), overlay.getY()));
        // Widening the span from 300 to 900 px asks for scale 3, capped where the window still fits: (320 - 16) / 180.
        touch(glass, MotionEvent.ACTION_DOWN, 10, 10);
        touch(glass, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 10, 10, 210, 10);
        touch(glass, MotionEvent.ACTION_MOVE, 10, 10, 310, 10);
        touch(glass, MotionEvent.ACTION_MOVE, 10, 10, 910, 10);
        touch(glass, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 10, 10, 910, 10);
        touch(glass, MotionEvent.ACTION_UP, 10, 10);
        LiveHarness.idle();
        // With width 304, the height keeps the ratio, 112 × 304 / 180 ≈ 189. y is placed at 257,
        // again 470 - 189 - 257 = 24 px from the bottom.
        assertEquals(List.of(0f, 257f, 304, 189), List.of(overlay.getX(), overlay.getY(), overlay.getWidth(), overlay.getHeight()));
        assertEquals(304f / 180, live.activity.getSharedPreferences("winner_live_player", 0).getFloat("mini_scale", 0), 1e-5);
        assertEquals(0, live.activity.consumeLiveRestore());  // neither the drag nor the pinch was a tap
        touch(glass, MotionEvent.ACTION_DOWN, 50, 50);
        // A press that moves only 2 px and 1 px still counts as a tap and asks to restore live
        // 101.
        touch(glass, MotionEvent.ACTION_UP, 52, 51);
        assertEquals(101, live.activity.consumeLiveRestore());
        // A restore request is consumed once; a second read gives 0.
        assertEquals(0, live.activity.consumeLiveRestore());
        // Closing from the mini window ends the service and detaches the overlay.
        described("关闭直播").performClick();
        assertNull(WinnerLiveService.current);
        assertNull(overlay.getParent());
        play();  // the next session's mini window takes the saved scale
        assertTrue(live.activity.minimizeLiveSession());
        LiveHarness.idle();
        assertEquals(304, ((View) described("返回直播间").getParent()).getWidth());
    }

    /** Keeps the picture-in-picture params the activity hands to the system, which refuses a ratio below its minimum of 1/2.39. */
    @Implements(Activity.class)
    public static class PipParams extends ShadowActivity {
        /**
         * Static, so the test can read the params after the activity's calls have run on a looper
         * idle.
         */
        static PictureInPictureParams last;
        @Implementation protected void setPictureInPictureParams(PictureInPictureParams params) {
            // 1 / 2.39 ≈ 0.4184; a narrower ratio throws here, so the test fails if the activity
            // ever passes one.
            if (params.getAspectRatio() != null && params.getAspectRatio().floatValue() < 1 / 2.39f) throw new IllegalArgumentException("aspect ratio");
            last = params;
        }
    }

    @Config(shadows = PipParams.class)
    @Test public void pictureInPictureEntersRestoresAndEnds() throws Exception {
        WinnerPipEntryActivity activity = live.activity;
        Configuration config = activity.getResources().getConfiguration();
        // With the PiP feature off, the activity reports no support and never sets params, so last
        // stays null.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, false);
        activity.setLivePipEligible(true, 3);
        LiveHarness.idle();
        assertFalse(activity.isLivePipSupported());
        assertNull(PipParams.last);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        activity.setLivePipEligible(true, 3);
        LiveHarness.idle();
        // An asked ratio of 3 reaches the system as 2.39, the widest value it accepts.
        assertEquals(2.39, PipParams.last.getAspectRatio().doubleValue(), 1e-9);
        assertTrue(PipParams.last.isAutoEnterEnabled());
        // 0.1 is under the 0.4184 minimum; after NaN and closeLivePip, the last params hold 0.419
        // with auto-enter off.
        activity.setLivePipEligible(true, 0.1);
        activity.setLivePipEligible(true, Double.NaN);
        activity.closeLivePip();
        LiveHarness.idle();
        assertEquals(0.419, PipParams.last.getAspectRatio().doubleValue(), 1e-9);  // rounded up to stay within the minimum
        assertFalse(PipParams.last.isAutoEnterEnabled());

        WinnerLiveService service = play();
        live.app.userLeaving();
        // userLeaving alone sets PiP state 1; state 2 only follows the system's mode-change
        // callback.
        assertEquals(1, activity.getLivePipState());
        live.app.pause();
        activity.onPictureInPictureModeChanged(true, config);
        assertEquals(2, activity.getLivePipState());
        LiveHarness.idle();
        View overlay = (View) LiveHarness.find(activity.getWindow().getDecorView(), WinnerLiveView.class).getParent();
        assertSame(activity.getWindow().getDecorView(), overlay.getParent());
        // In PiP the live view's overlay sits on the decor view at the full 320x470 size, not at
        // the mini window's size.
        assertEquals(List.of(320, 470), List.of(overlay.getWidth(), overlay.getHeight()));
        assertTrue(LiveHarness.dump(service).startsWith("WinnerLiveSession active=true retained=false background=true pip=true"));
        // A stop with the screen off only moves the session to the background.
        shadowOf(activity.getSystemService(PowerManager.class)).setIsInteractive(false);
        live.app.stop();
        assertTrue(activity.hasLiveSession());
        shadowOf(activity.getSystemService(PowerManager.class)).setIsInteractive(true);
        live.app.restart();
        activity.onPictureInPictureModeChanged(false, config);
        // Leaving PiP is not yet a restore; the request for live 101 only appears after resume.
        assertEquals(0, activity.consumeLiveRestore());
        live.app.resume();
        assertEquals(101, activity.consumeLiveRestore());
        assertEquals(0, activity.getLivePipState());
        // After the restore the live view is back inside the page body.
        assertNotNull(LiveHarness.find(live.body, WinnerLiveView.class));
        // The PiP window closed: the stop that follows ends the session.
        live.app.userLeaving().pause();
        activity.onPictureInPictureModeChanged(true, config);
        // Entering PiP and then leaving it without a restore in between is the closed-window case,
        // so the stop below ends the session.
        activity.onPictureInPictureModeChanged(false, config);
        live.app.stop();
        assertNull(WinnerLiveService.current);
        List<String> states = new ArrayList<>();
        for (Intent sent : shadowOf(activity.getApplication()).getBroadcastIntents())
            if (WinnerPipEntryActivity.ACTION_STATE.equals(sent.getAction())) states.add(sent.getStringExtra("state"));
        // Two PiP cycles, each broadcasting entering, active and exited in order.
        assertEquals(List.of("entering", "active", "exited", "entering", "active", "exited"), states);
    }

    /** The system's media-session service: it hands transport commands to the session's callback. */
    @Implements(MediaSession.class)
    public static class Sessions extends ShadowMediaSession {
        /**
         * Captured at setCallback so the test can call transport commands the way the system
         * would.
         */
        static MediaSession.Callback callback;
        @Implementation protected void setCallback(MediaSession.Callback value, Handler handler) { callback = value; }
    }

    /** A notification button as the system delivers it: a start of the service with the button's intent. */
    private void press(int button) {
        // Reads the session's notification, id 7319, and takes the button's pending intent from
        // its action at that index.
        Notification notice = shadowOf(live.activity.getSystemService(NotificationManager.class)).getNotification(7319);
        // Reuses the harness's service controller, so the existing service instance receives the
        // command.
        live.service.withIntent(shadowOf(notice.actions[button].actionIntent).getSavedIntent()).startCommand(0, 9);
        LiveHarness.idle();
    }

    private void broadcast(String action) {
        live.activity.sendBroadcast(new Intent(action));
        LiveHarness.idle();
    }

    @Config(shadows = Sessions.class)
    @Test public void notificationMediaSessionFocusAndSystemEventsPauseResumeAndEnd() throws Exception {
        WinnerLiveService service = play();
        // Clearing drops the events from start-up, so the list below counts only pause changes
        // made by this test.
        live.playback.clear();
        press(0);
        press(0);
        Sessions.callback.onPause();
        Sessions.callback.onPlay();
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(live.activity.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        LiveHarness.idle();
        Sessions.callback.onPlay();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        LiveHarness.idle();
        broadcast(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        List<Boolean> paused = new ArrayList<>();
        for (JSONObject event : live.playback) if ("paused".equals(event.optString("type"))) paused.add(event.optBoolean("paused"));
        // The trace is: button 0 pauses and resumes (true, false), onPause and onPlay (true,
        // false), focus loss then onPlay (true, false), transient loss then gain (true, false),
        // and the noisy broadcast (true).
        assertEquals(List.of(true, false, true, false, true, false, true, false, true), paused);
        assertTrue(LiveHarness.dump(service).contains("background=false pip=false paused=true media=true firstFrame=true generation=2 wake=false"));
        broadcast(Intent.ACTION_SCREEN_OFF);
        // A screen-off broadcast moves the session to the background without ending it.
        assertTrue(LiveHarness.dump(service).contains("background=true"));
        // Notification button 1 ends the session, as do the media session's onStop and
        // onTaskRemoved below.
        press(1);
        assertNull(WinnerLiveService.current);
        play();
        Sessions.callback.onStop();
        assertNull(WinnerLiveService.current);
        play().onTaskRemoved(null);
        assertNull(WinnerLiveService.current);
    }

    @Test public void queriesFollowTheSession() throws Exception {
        WinnerPipEntryActivity activity = live.activity;
        assertTrue(activity.supportsLiveAbr() && activity.supportsLiveQuality() && activity.supportsLiveRtsQuality() && activity.supportsLiveBackground());
        assertFalse(activity.hasLiveSession());
        // Without a guest configuration the guest session is an empty string.
        assertEquals("", activity.getLiveGuestSession());
        long expires = System.currentTimeMillis() / 1000 + 3600;
        // guestExpiresAt is given in milliseconds; the reported expires_at is in seconds, and
        // guest_id is the part of the identity after "guest:".
        live.configure(live.config().put("token", "").put("guestToken", "guest-token").put("guestExpiresAt", expires * 1000)
            .put("identity", "guest:42").put("guestInstanceId", "native_1"));
        // A guest configuration alone does not make hasLiveSession true.
        assertFalse(activity.hasLiveSession());
        assertEquals("{\"guest_token\":\"guest-token\",\"guest_id\":\"42\",\"expires_at\":" + expires
            + ",\"live_id\":101,\"stream_version\":\"v1\",\"guest_instance_id\":\"native_1\"}", activity.getLiveGuestSession());
        activity.checkLiveIdentity("guest:42");
        LiveHarness.idle();
        assertNotNull(WinnerLiveService.current);
        activity.checkLiveIdentity("guest:43");
        LiveHarness.idle();
        assertNull(WinnerLiveService.current);
        WinnerLiveService service = play();
        assertTrue(activity.hasLiveSession());
        // A signed-in session reports no guest session.
        assertEquals("", activity.getLiveGuestSession());
        assertTrue(LiveHarness.dump(service).startsWith("WinnerLiveSession active=true retained=false background=false pip=false paused=false"
            + " media=true firstFrame=true generation=2 wake=true host=true overlay=false video=1280x720 size="));
        activity.stopLiveSession();
        LiveHarness.idle();
        assertFalse(activity.hasLiveSession());
        assertNull(WinnerLiveService.current);
        // The ended service object can still be dumped and reports active=false.
        assertTrue(LiveHarness.dump(service).startsWith("WinnerLiveSession active=false"));
    }
}
