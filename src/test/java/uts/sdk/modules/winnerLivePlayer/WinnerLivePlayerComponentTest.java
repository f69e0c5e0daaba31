/*
 * Robolectric tests for WinnerLivePlayerComponent, which plays RTS through a bundled web page
 * hosted in a WebView inside the component. The tests stand in for the page by calling its
 * "WinnerRts" JavaScript interface directly, and they read the component's events through
 * LiveHarness.await and has. They cover asset serving and the start script, the generation number
 * carried by each event, error codes with and without a session, and how stopping differs from
 * releasing a minimized session.
 */
package uts.sdk.modules.winnerLivePlayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WinnerLivePlayerComponentTest {
    private static final String PAGE = "https://appassets.androidplatform.net/winner-rts/index.html", URL = "artc://live.example/101";
    private LiveHarness live;
    private WinnerLivePlayerComponent player;

    @Before public void load() throws Exception {
        live = new LiveHarness();
        player = live.loadPlayer();
    }
    @After public void close() { live.close(); }

    /** Configures live 101 and waits until the lease's first poll has started its source. */
    private void session() throws Exception {
        assertTrue(live.configure(live.config()));
        live.awaitSource();
    }

    /**
     * The empty string covers the case where no service is running.
     */
    private static String dump() { return WinnerLiveService.current == null ? "" : LiveHarness.dump(WinnerLiveService.current); }

    /**
     * Relies on the view nesting: the component's first child is the WinnerLiveView, whose second
     * child is the WinnerWebRtsView, whose first child is the WebView.
     */
    private WebView web() {
        WinnerLiveView media = (WinnerLiveView) player.$el.getChildAt(0);
        return (WebView) ((WinnerWebRtsView) media.getChildAt(1)).getChildAt(0);
    }

    /**
     * Delivers a first-frame event as the page script would, through the interface registered on
     * the WebView.
     */
    private void firstFrame() {
        ((WinnerWebRtsView.PlaybackBridge) shadowOf(web()).getJavascriptInterface("WinnerRts"))
            .playback("{\"type\":\"firstframe\",\"width\":1280,\"height\":720}");
    }

    /**
     * Clears the playback events after reading the error, so the next await cannot match this one.
     */
    private JSONObject error(int generation) {
        JSONObject error = live.await("error");
        assertEquals(generation, error.optInt("generation"));
        live.playback.clear();
        return error;
    }

    /**
     * A sub-frame GET on the asset host, the kind of request the page makes for its scripts.
     */
    private static WebResourceRequest get(String path) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://appassets.androidplatform.net" + path); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test public void playsTheBundledPageInTheComponentWithThePagesGeneration() throws Exception {
        assertSame(player.$el, live.body.getChildAt(0));
        // Loading the component emits only "ready" before anything is played.
        assertEquals(List.of("ready"), live.events);
        session();
        player.play(URL, 7, true, true);
        LiveHarness.idle();
        WebView web = web();
        ShadowWebView page = shadowOf(web);
        WebViewClient client = page.getWebViewClient();
        assertEquals(PAGE, page.getLastLoadedUrl());
        // Each served file must match its source byte for byte; the SDK script is served from the
        // stubs directory.
        for (String file : new String[] {"src/main/assets/winner-rts/index.html", "src/main/assets/winner-rts/player.js",
                "stubs/assets/winner-rts/aliyun-rts-sdk-2.15.0.js"}) {
            WebResourceResponse served = client.shouldInterceptRequest(web, get(file.substring(file.indexOf("/winner-rts/"))));
            assertArrayEquals(file, Files.readAllBytes(Path.of(file)), served.getData().readAllBytes());
        }
        // Unknown paths under /winner-rts/ get a 404 with an empty body rather than no response.
        WebResourceResponse other = client.shouldInterceptRequest(web, get("/winner-rts/other.js"));
        assertEquals(404, other.getStatusCode());
        assertEquals(0, other.getData().readAllBytes().length);
        client.onPageFinished(web, PAGE);
        // JSONObject.quote escapes each slash, which a script string reads as a plain slash.
        assertEquals("window.WinnerPlayer.start(\"artc:\\/\\/live.example\\/101\",false)", page.getLastEvaluatedJavascript());
        firstFrame();
        JSONObject first = live.await("firstframe");
        // The first-frame event carries the generation given to play, 7, and names the engine
        // web_rts.
        assertEquals(7, first.getInt("generation"));
        assertEquals("web_rts", first.getString("engine"));
    }

    @Test public void noSessionTheAliyunPathAndOtherSchemesEndInErrors() throws Exception {
        player.play(URL, 3, true, true);
        // Without a session, play reports error -20 after about 3 s: nothing at 2900 ms, the error
        // by 3100 ms.
        LiveHarness.advance(2900);
        assertFalse(live.has("error"));
        LiveHarness.advance(200);
        assertEquals(-20, error(3).getInt("code"));
        session();
        // The lease plays RTS through the page; the Aliyun path rebuilds the player and meets the licence check.
        player.play(URL, 4, true, false);
        // The licence check ends the Aliyun path with code -3.
        assertEquals(-3, error(4).getInt("code"));
        // Same transport, another scheme: the service rebuilds with the page's URL, which the view refuses.
        player.play("rtmp://live.example/101", 5, true, false);
        assertEquals(-1, error(5).getInt("code"));
    }

    @Test public void stopEndsTheSession() throws Exception {
        session();
        player.play(URL, 1, true, true);
        LiveHarness.idle();
        player.stop();
        LiveHarness.idle();
        assertTrue(live.has("stopped"));
        assertNull(WinnerLiveService.current);
    }

    @Test public void releasingAMinimizedSessionOnlyUnbindsThePage() throws Exception {
        session();
        player.play(URL, 1, true, true);
        LiveHarness.idle();
        firstFrame();
        live.await("firstframe");
        assertTrue(live.activity.minimizeLiveSession());
        LiveHarness.idle();
        player.releasePlayer();
        player.stop();
        player.unload();
        LiveHarness.idle();
        // The service must outlive the component's release, stop and unload once the session is
        // minimized.
        WinnerLiveService service = WinnerLiveService.current;
        assertTrue(service != null && service.available());
        // Only the page's host is detached; the dump still shows media and overlay active, and no
        // stop event is sent.
        assertNull(service.host);
        assertTrue(dump(), dump().contains("media=true") && dump().contains("overlay=true"));
        assertFalse(live.has("stopped"));
    }
}
