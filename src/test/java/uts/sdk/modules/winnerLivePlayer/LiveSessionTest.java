package uts.sdk.modules.winnerLivePlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveSessionTest {
    private LiveHarness live;

    @Before public void start() throws Exception { live = new LiveHarness(); }
    @After public void stop() { live.close(); }

    @Test public void badConfigsAreRefusedAndAGoodOneStartsTheForegroundSession() throws Exception {
        assertFalse(live.configure(live.config().put("id", 0)));
        assertFalse(live.configure(live.config().put("token", "")));
        assertFalse(live.configure(live.config().put("base", "ftp://127.0.0.1/")));
        assertFalse(live.configure(live.config().put("base", "http://127.0.0.1:1/api")));
        assertFalse(live.activity.configureLiveSession("{not json"));
        assertNull(WinnerLiveService.current);

        assertTrue(live.configure(live.config()));
        WinnerLiveService service = WinnerLiveService.current;
        assertNotNull(service);
        assertTrue(service.ready());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        NotificationManager notices = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notices).getAllNotifications().size());
        // The lease's first poll reaches the server and starts the source.
        LiveHarness.class.getName();
        live.waitFor(() -> live.server.qoe() != null && service.currentTier().equals("rts") && live.playback.isEmpty() && hasMedia(service));
    }

    private static boolean hasMedia(WinnerLiveService service) {
        StringBuilder text = new StringBuilder();
        java.io.StringWriter out = new java.io.StringWriter();
        try {
            java.lang.reflect.Method dump = WinnerLiveService.class.getDeclaredMethod("dump", java.io.FileDescriptor.class, java.io.PrintWriter.class, String[].class);
            dump.setAccessible(true);
            dump.invoke(service, null, new java.io.PrintWriter(out, true), new String[0]);
        } catch (Exception e) { throw new AssertionError(e); }
        return out.toString().contains("media=true");
    }
}
