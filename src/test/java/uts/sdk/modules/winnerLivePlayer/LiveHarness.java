package uts.sdk.modules.winnerLivePlayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.meiguo.winnersport.stub.LiveServer;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays the parts that the app's host and the system play around the live player: the live
 * server stand-in with one live (101, RTS half_second, user "user-token", guest "guest-token"),
 * the running entry activity with a page body, the service's start, and a page that loads the
 * player component and records the names of the events it receives and each playback event.
 */
final class LiveHarness implements AutoCloseable {
    final File stateFile;
    final LiveServer server;
    final ActivityController<WinnerPipEntryActivity> app;
    final WinnerPipEntryActivity activity;
    final FrameLayout body;
    final List<JSONObject> playback = new CopyOnWriteArrayList<>();
    final List<String> events = new CopyOnWriteArrayList<>();
    ServiceController<WinnerLiveService> service;

    LiveHarness() throws Exception {
        stateFile = File.createTempFile("live-state", ".json");
        stateFile.deleteOnExit();
        state(defaultState());
        server = new LiveServer(0, stateFile);
        app = Robolectric.buildActivity(WinnerPipEntryActivity.class).setup();
        activity = app.get();
        body = new FrameLayout(activity);
        activity.setContentView(body);
    }

    static JSONObject defaultState() throws Exception {
        return new JSONObject("{\"users\":{\"user-token\":\"user:7\"},\"guests\":{\"guest-token\":{\"guest_id\":\"42\",\"expires_at\":"
            + (System.currentTimeMillis() / 1000 + 3600) + "}},\"lives\":[{\"id\":101,\"title\":\"Final\",\"status\":1,"
            + "\"stream_version\":\"v1\",\"rts_enabled\":1,\"rts_mode\":\"half_second\",\"hls_available\":1,\"abr_enabled\":0,"
            + "\"url_ttl\":600,\"rts_play_url\":\"artc://live.example/101\",\"play_url\":\"https://live.example/101.flv\","
            + "\"viewers\":[\"*\"]}]}");
    }

    /** Rewrites the server's state file, which it reads again on every request. */
    void state(JSONObject state) throws Exception { Files.writeString(stateFile.toPath(), state.toString()); }

    JSONObject live() throws Exception {
        return new JSONObject(Files.readString(stateFile.toPath())).getJSONArray("lives").getJSONObject(0);
    }

    /** Edits live 101 in the state file. */
    void live(String key, Object value) throws Exception {
        JSONObject state = new JSONObject(Files.readString(stateFile.toPath()));
        state.getJSONArray("lives").getJSONObject(0).put(key, value);
        state(state);
    }

    /** A signed-in session config for live 101. */
    JSONObject config() throws Exception {
        return new JSONObject().put("id", 101).put("token", "user-token").put("base", server.base())
            .put("version", "v1").put("title", "Final");
    }

    /** The page's configureLiveSession, then the system's part: it creates and starts the service. */
    boolean configure(JSONObject config) {
        boolean accepted = activity.configureLiveSession(config.toString());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (started != null) {
            if (service == null || WinnerLiveService.current != service.get()) {
                service = Robolectric.buildService(WinnerLiveService.class, started).create();
            }
            service.withIntent(started).startCommand(0, 1);
        }
        idle();
        return accepted;
    }

    WinnerLivePlayerComponent loadPlayer() {
        UniSDKInstance instance = new UniSDKInstance(activity, (name, detail) -> {
            events.add(name);
            if ("playback".equals(name)) playback.add((JSONObject) detail);
        });
        WinnerLivePlayerComponent player = new WinnerLivePlayerComponent(instance, new AbsVContainer<>(body), new AbsComponentData<>());
        player.load();
        return player;
    }

    /** The first playback event of this type, waiting for it while the lease talks to the server. */
    JSONObject await(String type) {
        JSONObject[] found = new JSONObject[1];
        waitFor(() -> {
            for (JSONObject event : playback) if (type.equals(event.optString("type"))) { found[0] = event; return true; }
            return false;
        });
        return found[0];
    }

    boolean has(String type) {
        for (JSONObject event : playback) if (type.equals(event.optString("type"))) return true;
        return false;
    }

    /** Runs the main looper until the condition holds, giving the lease's network thread real time. */
    void waitFor(BooleanSupplier condition) {
        long until = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > until) throw new AssertionError("timed out; page got " + playback);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Waits until the lease's first poll has started the session's source. */
    void awaitSource() {
        waitFor(() -> WinnerLiveService.current != null && dump(WinnerLiveService.current).contains("media=true"));
    }

    /** The service's dumpsys text on one line. */
    static String dump(WinnerLiveService service) {
        StringWriter out = new StringWriter();
        service.dump(null, new PrintWriter(out, true), new String[0]);
        return String.join(" ", out.toString().split("\\R"));
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Moves the main looper's clock on, running what falls due. */
    static void advance(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    @Override public void close() {
        if (WinnerLiveService.current != null) WinnerLiveService.current.end();
        idle();
        app.destroy();
        server.close();
    }
}
