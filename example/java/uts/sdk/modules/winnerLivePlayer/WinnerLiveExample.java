/*
 * Starts the app under Robolectric, its Android host, and does the uni-app host's part: it starts
 * the live server stand-in with a sample live, launches the entry activity, configures a live
 * session, loads the player component and plays (the WebRTS path, then the Aliyun path), loads the
 * pusher component and prepares it, asks hasUniverifyLayout(), and unloads both components. Each
 * event that the page receives is printed, and the stand-in prints each request it serves.
 * Run it with `mvn -B -q -Pstart test`; it is an example, not a test.
 */
package uts.sdk.modules.winnerLivePlayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.meiguo.winnersport.stub.LiveServer;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uts.sdk.modules.winnerLivePusher.WinnerLivePusherComponent;
import uts.sdk.modules.winnerUniverify.IndexKt;

@RunWith(RobolectricTestRunner.class)
public class WinnerLiveExample {
    private final List<String> received = new ArrayList<>();

    @Test public void start() throws Exception {
        File state = File.createTempFile("live-state", ".json");
        state.deleteOnExit();
        Files.writeString(state.toPath(), "{\"users\":{\"demo-token\":\"user:7\"},\"lives\":[{\"id\":101,\"title\":\"Final\","
            + "\"status\":1,\"stream_version\":\"v1\",\"rts_enabled\":1,\"rts_mode\":\"half_second\",\"url_ttl\":600,"
            + "\"rts_play_url\":\"artc://live.example/101\",\"play_url\":\"https://live.example/101.flv\",\"viewers\":[\"*\"]}]}");
        LiveServer server = new LiveServer(0, state);
        WinnerPipEntryActivity activity = Robolectric.buildActivity(WinnerPipEntryActivity.class).setup().get();
        FrameLayout body = new FrameLayout(activity);
        activity.setContentView(body);
        UniSDKInstance page = new UniSDKInstance(activity, (name, detail) -> {
            received.add(name + " " + detail);
            System.out.println("page <- " + name + (detail == null ? "" : " " + detail));
        });

        String config = "{\"id\":101,\"token\":\"demo-token\",\"version\":\"v1\",\"base\":\"" + server.base() + "\"}";
        System.out.println("configureLiveSession -> " + activity.configureLiveSession(config));
        // The system's part: it creates and starts the foreground service that the session asked for.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(WinnerLiveService.class, started).create().startCommand(0, 1);
        // The lease's first poll renews the session, which starts the source that the server names.
        waitFor(() -> dump().contains("media=true"));
        System.out.print(dump());

        WinnerLivePlayerComponent player = new WinnerLivePlayerComponent(page, new AbsVContainer<>(body), new AbsComponentData<>());
        player.load();
        player.play("artc://live.example/101", 1, true, true);
        WebView web = waitForWebView(player.$el);
        // The WebView's part: it finishes loading the bundled page, and the player starts it.
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        System.out.println("web player page " + web.getUrl() + " ran " + shadowOf(web).getLastEvaluatedJavascript());

        player.play("artc://live.example/101", 2, true, false);
        waitFor(() -> received.stream().anyMatch(event -> event.contains("\"code\":-3")));

        WinnerLivePusherComponent pusher = new WinnerLivePusherComponent(page, new AbsVContainer<>(body), new AbsComponentData<>());
        pusher.load();
        pusher.prepare(1, false, false);
        waitFor(() -> received.stream().anyMatch(event -> event.startsWith("publisher")));

        System.out.println("hasUniverifyLayout -> " + IndexKt.hasUniverifyLayout());
        player.unload();
        pusher.unload();
        waitFor(() -> received.stream().anyMatch(event -> event.contains("stopped")));
        server.close();
    }

    private static String dump() {
        StringWriter text = new StringWriter();
        WinnerLiveService.current.dump(null, new PrintWriter(text, true), new String[0]);
        return text.toString();
    }

    private WebView waitForWebView(FrameLayout host) {
        WebView[] web = new WebView[1];
        waitFor(() -> (web[0] = find(host)) != null);
        return web[0];
    }

    private static WebView find(android.view.View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = find(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Runs the main looper while the lease's network thread talks to the server. */
    private static void waitFor(BooleanSupplier condition) {
        long until = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > until) throw new IllegalStateException("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
    }
}
