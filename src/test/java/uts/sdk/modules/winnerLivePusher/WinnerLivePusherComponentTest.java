/*
 * Robolectric tests for WinnerLivePusherComponent loaded into a UniSDKInstance, whose events are
 * collected in page as "name detail" strings. prepare is expected to end in a single "publisher"
 * event of type license with code -3 and the caller's generation, after which startPush, setMuted,
 * switchCamera and stop emit nothing. Unloading the component or destroying the host activity must
 * silence prepare entirely.
 */
package uts.sdk.modules.winnerLivePusher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import uts.sdk.modules.winnerLivePlayer.WinnerPipEntryActivity;

@RunWith(RobolectricTestRunner.class)
public class WinnerLivePusherComponentTest {
    private final List<String> page = new ArrayList<>();
    private ActivityController<WinnerPipEntryActivity> app;
    private WinnerLivePusherComponent pusher;

    @Before public void loadInPage() {
        app = Robolectric.buildActivity(WinnerPipEntryActivity.class).setup();
        FrameLayout body = new FrameLayout(app.get());
        app.get().setContentView(body);
        // Each event is recorded as its name, plus a space and the detail when there is one.
        UniSDKInstance instance = new UniSDKInstance(app.get(), (name, detail) -> page.add(name + (detail == null ? "" : " " + detail)));
        pusher = new WinnerLivePusherComponent(instance, new AbsVContainer<>(body), new AbsComponentData<>());
        assertTrue(pusher.load() instanceof WinnerPushView);
    }

    /**
     * Idling the main looper lets events posted by prepare reach the list before the checks.
     */
    private void prepare(int generation) {
        pusher.prepare(generation, false, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void prepareEndsInTheLicenceEventAndNothingRunsPastIt() throws Exception {
        assertEquals("ready", page.remove(0));
        prepare(3);
        assertEquals(1, page.size());
        assertTrue(page.get(0).startsWith("publisher "));
        JSONObject event = new JSONObject(page.remove(0).substring("publisher ".length()));
        assertEquals("license", event.getString("type"));
        assertEquals(3, event.getInt("generation"));
        assertEquals(-3, event.getInt("code"));
        // After the licence failure these calls must produce no further events.
        pusher.startPush("artc://push.example/live/1", 3);
        pusher.setMuted(true);
        pusher.switchCamera();
        pusher.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isEmpty());
        // A later prepare still reports, with its own generation, 4.
        prepare(4);
        assertEquals(4, new JSONObject(page.get(0).substring("publisher ".length())).getInt("generation"));
    }

    @Test public void nothingAfterUnload() {
        WinnerPushView view = pusher.$el;
        pusher.unload();
        // prepare is called on the view directly, because the component is already unloaded.
        view.prepare(5, false, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("ready"), page);
    }

    @Test public void nothingAfterTheHostActivityIsDestroyed() {
        app.destroy();
        prepare(6);
        assertEquals(List.of("ready"), page);
    }
}
