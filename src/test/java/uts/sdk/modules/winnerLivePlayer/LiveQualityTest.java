package uts.sdk.modules.winnerLivePlayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.*;
import android.webkit.WebView;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import java.nio.file.*;
import java.util.*;
import java.util.function.BooleanSupplier;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveQualityTest {
    static final String URL = "artc://live.example/101/", FLV = "https://live.example/101/sd.flv", BOTH = "['rts','sd_flv'] []";
    private LiveHarness live;
    /** The service's source as the page hears of each player error, after the service acted on it. */
    private final List<String> failedOn = new ArrayList<>();

    @Before public void start() throws Exception { live = new LiveHarness(); }
    @After public void stop() { live.close(); }

    @Test public void twoTierSessionFallsBackSwitchesAndStepsDownToStop() throws Exception {
        assertFalse(live.activity.setLiveQuality("sd_flv"));
        JSONArray tiers = new JSONArray("[{'key':'rts','protocol':'artc','url':'" + URL + "rts'},{'key':'sd_flv','protocol':'flv','url':'" + FLV + "'}]");
        live.live("abr_enabled", 1);
        live.live("tiers", tiers);
        play("android-abr-v1", "{'rts_mode':'half_second','abr_enabled':1}");
        assertFalse(live.activity.setLiveQuality("hd"));
        live.waitFor(() -> fields(last()).endsWith(BOTH));
        feed("firstframe");
        // The server drops sd_flv before the chosen switch reaches it.
        live.live("tiers", new JSONArray().put(tiers.get(0)));
        assertTrue(live.activity.setLiveQuality("sd_flv"));
        live.waitFor(() -> "tier_revoked".equals(last().optString("reason")));
        assertEquals("rts rts rts ['rts'] []", fields(last()));
        // It is back; a player error on rts recovers after 2 s with a new play-url.
        live.live("tiers", tiers);
        feed("error");
        LiveHarness.advance(2000);
        live.waitFor(() -> fields(last()).endsWith(BOTH));
        feed("firstframe");
        assertTrue(live.activity.setLiveQuality("sd_flv"));
        live.waitFor(() -> "manual_failed".equals(last().optString("reason")) && web() != null);
        assertEquals("rts rts rts ['rts','sd_flv'] ['sd_flv']", fields(last()));
        assertEquals(List.of(URL + "rts", FLV), failedOn);
        // In auto, rts times out, steps down to sd_flv (failing too) and the retries run out.
        feed("firstframe");
        assertTrue(live.activity.setLiveQuality("auto"));
        until(false, () -> last().optBoolean("exhausted"));
        assertEquals("画面暂时无法恢复，请点击重试", last().optString("message"));
        assertEquals(List.of(URL + "rts", FLV, FLV), failedOn);
    }

    @Test public void qualitySessionSwitchesTierAndFallsBackToStop() throws Exception {
        JSONArray tiers = new JSONArray();
        for (String key : new String[] { "sub_original", "sub_hd", "sub_sd" })
            tiers.put(new JSONObject().put("key", key).put("protocol", "artc").put("mode", "sub_second").put("url", URL + key));
        live.live("rts_mode", "sub_second");
        live.live("abr_enabled", 1);
        live.live("tiers", tiers);
        Path file = live.stateFile.toPath();
        String state = Files.readString(file), all = " ['sub_original','sub_hd','sub_sd'] ";
        Files.writeString(file, ""); // the first poll fails (HTTP 500), so the page's play makes the view
        play("android-rts-quality-v1", "{'quality_version':3,'rts_mode':'sub_second','abr_enabled':1}");
        feed("firstframe");
        Files.writeString(file, state);
        until(true, () -> fields(last()).contains(all));
        assertTrue(live.activity.setLiveQuality("sub_hd"));
        live.waitFor(() -> last().optBoolean("exhausted"));
        assertEquals("sub_original sub_hd sub_hd" + all + "[]", fields(abr("reason", "manual")));
        // Each tier plays in the player, which fails on the licence.
        assertEquals(List.of(URL + "sub_hd", URL + "sub_original", URL + "sub_sd"), failedOn);
        assertEquals("sub_original sub_original sub_original" + all + "['sub_hd']", fields(abr("reason", "manual_failed")));
        assertEquals("画面暂时无法恢复，请点击重试", last().optString("message"));
    }

    /** Configures the session; the page loads the player and plays over WebRTS. */
    private void play(String capability, String playback) throws Exception {
        live.configure(live.config().put("capability", capability).put("playback", new JSONObject(playback)));
        WinnerLivePlayerComponent player = new WinnerLivePlayerComponent(new UniSDKInstance(live.activity, (name, detail) -> {
            if (!(detail instanceof JSONObject e)) return;
            live.playback.add(e);
            if ("error".equals(e.optString("type"))) failedOn.add(source());
        }), new AbsVContainer<>(live.body), new AbsComponentData<>());
        player.load();
        player.play(URL + "page", 1, true, true);
    }

    /** The bundled page reports an event through its bridge. */
    private void feed(String type) {
        ((WinnerWebRtsView.PlaybackBridge) shadowOf(web()).getJavascriptInterface("WinnerRts")).playback("{'type':'" + type + "'}");
        LiveHarness.idle();
    }

    /** Moves the clock a second at a time (with progress, if asked), letting the lease answer. */
    private void until(boolean progress, BooleanSupplier done) throws Exception {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue(i < 300);
            if (progress) feed("progress");
            LiveHarness.advance(1000);
            Thread.sleep(30);
            LiveHarness.idle();
        }
    }

    private WebView web() { return LiveHarness.find(live.body, WebView.class); }

    private JSONObject last() { return abr(null, null); }
    /** The first abr event the page got with this value (the last one for no key), or an empty one. */
    private JSONObject abr(String key, String value) {
        JSONObject found = new JSONObject();
        for (JSONObject e : live.playback) if ("abr".equals(e.optString("type"))) {
            if (key == null) found = e;
            else if (value.equals(e.optString(key))) return e;
        }
        return found;
    }

    /** tier, choice, target, available and cooling. */
    private static String fields(JSONObject e) {
        String text = "";
        for (String key : new String[] { "tier", "choice", "target", "available", "cooling" }) text += " " + e.optString(key);
        return text.trim().replace('"', '\'');
    }

    private static String source() {
        try { var field = WinnerLiveService.class.getDeclaredField("source"); field.setAccessible(true); return (String) field.get(WinnerLiveService.current); }
        catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }
}
