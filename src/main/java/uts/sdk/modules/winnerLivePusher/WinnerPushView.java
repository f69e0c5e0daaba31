/*
 * Embeds a live-stream pusher as an Android view: prepare builds and configures a fresh pusher,
 * renders camera preview into this layout, and reports progress to an EventSink as JSON objects
 * carrying type, generation and code. Every SDK callback is reposted to the main thread and
 * dropped unless the pusher instance and generation that produced it are still current, so a later
 * prepare or stop silences older engines. startPush publishes only once license verification and
 * the first preview frame have both succeeded, queuing one URL until then. Every error path goes
 * through fail, which tears the engine down before emitting; stop, detaching, or the host activity
 * pausing also release it, and destroy is final.
 */
package uts.sdk.modules.winnerLivePusher;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.alivc.live.annotations.AlivcLiveMode;
import com.alivc.live.pusher.AlivcEncodeModeEnum;
import com.alivc.live.pusher.AlivcEncodeType;
import com.alivc.live.pusher.AlivcFpsEnum;
import com.alivc.live.pusher.AlivcLiveBase;
import com.alivc.live.pusher.AlivcLivePushConfig;
import com.alivc.live.pusher.AlivcLivePushError;
import com.alivc.live.pusher.AlivcLivePushErrorListener;
import com.alivc.live.pusher.AlivcLivePushInfoListener;
import com.alivc.live.pusher.AlivcLivePushLogLevel;
import com.alivc.live.pusher.AlivcLivePushNetworkListener;
import com.alivc.live.pusher.AlivcLivePushStatsInfo;
import com.alivc.live.pusher.AlivcLivePusher;
import com.alivc.live.pusher.AlivcPreviewOrientationEnum;
import com.alivc.live.pusher.AlivcResolutionEnum;
import com.alivc.live.pusher.AlivcVideoEncodeGopEnum;

import java.lang.reflect.Method;

import org.json.JSONObject;

public class WinnerPushView extends FrameLayout implements Application.ActivityLifecycleCallbacks {
    public interface EventSink { void onEvent(String json); }

    /**
     * Public entry points re-post themselves through this handler when called off the main thread,
     * so the state fields below are changed on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Activity activity;
    private AlivcLivePusher pusher;
    private EventSink sink;
    /**
     * -1 means no session: emit drops all events while it is negative, and callbacks compare their
     * captured value against it to detect staleness.
     */
    private int generation = -1;
    private boolean licensed;
    private boolean preview;
    private boolean ready;
    private boolean publishing;
    private boolean destroyed;
    /**
     * Empty means no URL is queued; startPush fills it while the preview is not yet ready.
     */
    private String pendingUrl = "";

    public WinnerPushView(Context context, EventSink sink) {
        super(context);
        this.sink = sink;
        // Unwrap the context until the hosting activity is found.
        Context current = context;
        while (current instanceof ContextWrapper && !(current instanceof Activity)) current = ((ContextWrapper) current).getBaseContext();
        // If no Activity is found in the wrapper chain, no lifecycle callbacks are registered, so
        // background handling is off for this view.
        activity = current instanceof Activity ? (Activity) current : null;
        if (activity != null) activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    /**
     * gen is echoed in every event and must be non-negative for any event to be emitted, since
     * emit skips negative generations.
     */
    public void prepare(final int gen, final boolean landscape, final boolean muted) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> prepare(gen, landscape, muted));
            return;
        }
        if (destroyed) return;
        // stop resets generation and releases any previous pusher before the new gen is stored, so
        // callbacks of the old engine fail active().
        stop();
        generation = gen;
        final AlivcLivePusher current;
        try {
            ApplicationInfo info = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
            // Both manifest meta-data entries must be present and non-empty; otherwise the session
            // fails with -3 before the SDK is touched.
            if (info.metaData == null
                || info.metaData.getString("com.aliyun.alivc_license.licensekey", "").isEmpty()
                || info.metaData.getString("com.aliyun.alivc_license.licensefile", "").isEmpty()) {
                fail("license", -3);
                return;
            }
            AlivcLiveBase.setConsoleEnabled(false);
            AlivcLiveBase.setLogLevel(AlivcLivePushLogLevel.AlivcLivePushLogLevelNone);
            AlivcLiveBase.registerSDK();
            int licenseError = verifyRegisteredLicense();
            if (licenseError != 0) {
                // Emitted directly rather than through fail: stop above already released
                // everything and pusher is still null.
                emit("license", licenseError, null);
                return;
            }
            licensed = true;
            current = new AlivcLivePusher();
            // The field is set before listeners are attached; each listener captures this instance
            // so active() can tell it from later engines.
            pusher = current;
            AlivcLivePushConfig config = new AlivcLivePushConfig();
            config.setLivePushMode(AlivcLiveMode.AlivcLiveInteractiveMode);
            config.setEnableRTSForInteractiveMode(true);
            config.setH5CompatibleMode(true);
            config.setResolution(AlivcResolutionEnum.RESOLUTION_720P);
            config.setFps(AlivcFpsEnum.FPS_25);
            config.setVideoEncodeGop(AlivcVideoEncodeGopEnum.GOP_ONE);
            config.setVideoEncodeType(AlivcEncodeType.Encode_TYPE_H264);
            config.setVideoEncodeMode(AlivcEncodeModeEnum.Encode_MODE_HARD);
            config.setTargetVideoBitrate(2000);
            config.setMinVideoBitrate(1000);
            // The initial bitrate 1500 sits between the minimum 1000 and the target 2000, and
            // adaptive control may move it within that range.
            config.setInitialVideoBitrate(1500);
            config.setEnableBitrateControl(true);
            config.setBFrames(0);
            config.setPreviewOrientation(landscape ? AlivcPreviewOrientationEnum.ORIENTATION_LANDSCAPE_HOME_RIGHT : AlivcPreviewOrientationEnum.ORIENTATION_PORTRAIT);
            config.setConnectRetryCount(5);
            config.setConnectRetryInterval(2000);
            current.init(getContext(), config);
            current.setLivePushInfoListener(new AlivcLivePushInfoListener() {
                @Override public void onPreviewStarted(AlivcLivePusher pusher) { }
                // Readiness waits for a real previewed frame, not just onPreviewStarted.
                @Override public void onFirstFramePreviewed(AlivcLivePusher pusher) { run(current, gen, () -> { preview = true; maybeReady(); }); }
                @Override public void onPreviewStopped(AlivcLivePusher pusher) { }
                @Override public void onPushStarted(AlivcLivePusher pusher) { }
                // Gated on publishing, so a preview-only session never reports media.
                @Override public void onFirstFramePushed(AlivcLivePusher pusher) { run(current, gen, () -> { if (publishing) emit("media", 0, null); }); }
                @Override public void onPushPaused(AlivcLivePusher pusher) { }
                @Override public void onPushResumed(AlivcLivePusher pusher) { }
                @Override public void onPushStopped(AlivcLivePusher pusher) { }
                @Override public void onPushRestarted(AlivcLivePusher pusher) { }
                // emit copies only encoding width and height, upload fps and upload bitrate from
                // the stats.
                @Override public void onPushStatistics(AlivcLivePusher pusher, AlivcLivePushStatsInfo stats) { run(current, gen, () -> { if (publishing) emit("stats", 0, stats); }); }
                @Override public void onAdjustBitrate(AlivcLivePusher pusher, int current, int target) { }
                @Override public void onAdjustFps(AlivcLivePusher pusher, int current, int target) { }
                @Override public void onDropFrame(AlivcLivePusher pusher, int count, int total) { }
            });
            current.setLivePushErrorListener(new AlivcLivePushErrorListener() {
                @Override public void onSystemError(AlivcLivePusher pusher, AlivcLivePushError error) { run(current, gen, () -> fail("device", error.getCode())); }
                @Override public void onSDKError(AlivcLivePusher pusher, AlivcLivePushError error) {
                    // The RTS-to-RTMP downgrade error is singled out as "downgrade"; every other
                    // SDK error becomes "sdk", and both release the engine.
                    run(current, gen, () -> fail(error == AlivcLivePushError.ALIVC_PUSHER_ERROR_SDK_PUSH_RTS_DOWN_TO_RTMP ? "downgrade" : "sdk", error.getCode()));
                }
            });
            current.setLivePushNetworkListener(new AlivcLivePushNetworkListener() {
                // Connection trouble that the SDK retries is only reported, and only while
                // publishing; the engine is kept.
                private void reconnecting() { run(current, gen, () -> { if (publishing) emit("reconnecting", 0, null); }); }
                // Terminal network conditions release the engine with "retry" and code 0.
                private void failed() { run(current, gen, () -> fail("retry", 0)); }
                @Override public void onNetworkPoor(AlivcLivePusher pusher) { run(current, gen, () -> emit("poor", 0, null)); }
                @Override public void onNetworkRecovery(AlivcLivePusher pusher) { }
                @Override public void onReconnectStart(AlivcLivePusher pusher) { reconnecting(); }
                @Override public void onConnectFail(AlivcLivePusher pusher) { failed(); }
                @Override public void onReconnectFail(AlivcLivePusher pusher) { failed(); }
                @Override public void onSendDataTimeout(AlivcLivePusher pusher) { reconnecting(); }
                @Override public void onConnectionLost(AlivcLivePusher pusher) { reconnecting(); }
                @Override public void onReconnectSucceed(AlivcLivePusher pusher) { }
                // Returning null hands the SDK no replacement URL; the session is ended instead.
                @Override public String onPushURLAuthenticationOverdue(AlivcLivePusher pusher) { failed(); return null; }
                @Override public void onSendMessage(AlivcLivePusher pusher) { }
                @Override public void onPacketsLost(AlivcLivePusher pusher) { }
                @Override public void onPushURLTokenWillExpire(AlivcLivePusher pusher) { failed(); }
                @Override public void onPushURLTokenExpired(AlivcLivePusher pusher) { failed(); }
            });
            current.setMute(muted);
            // Preview is drawn into this FrameLayout; releaseEngine later clears it with
            // removeAllViews.
            current.startPreview(getContext(), this, true);
            // Watchdog: if this same engine and generation are still current but not ready after
            // 15000 ms, the session fails with -4.
            main.postDelayed(() -> { if (active(current, gen) && !ready) fail(licensed ? "preview" : "license", -4); }, 15000L);
        } catch (Exception | LinkageError e) {
            fail("sdk", -2);
        }
    }

    // Queries the SDK's internal license manager by reflection; returns 0 when the license is valid.
    private int verifyRegisteredLicense() {
        // Returns 0 when static method f yields TRUE; otherwise the positive int field a of the
        // object from static method b, else 5; any reflection failure gives 8.
        try {
            Class<?> manager = Class.forName("com.alivc.live.biz.manager.b");
            Method verify = manager.getMethod("f");
            if (Boolean.TRUE.equals(verify.invoke(null))) return 0;
            Object result = manager.getMethod("b").invoke(null);
            if (result != null) {
                // Only a positive code is passed through; zero, negative or a null result falls
                // back to 5.
                int code = result.getClass().getField("a").getInt(result);
                if (code > 0) return code;
            }
            return 5;
        } catch (Exception e) {
            return 8;
        }
    }

    /**
     * Example: after prepare(3) then prepare(4), a gen-3 callback finds generation 4 and a
     * different pusher, so it is ignored.
     */
    private boolean active(AlivcLivePusher current, int gen) {
        return !destroyed && pusher == current && generation == gen;
    }

    private void run(AlivcLivePusher current, int gen, Runnable action) {
        // The check runs when the posted task executes, not when it is posted, so a stop in
        // between still drops the action.
        main.post(() -> { if (active(current, gen)) action.run(); });
    }

    private void maybeReady() {
        // The ready guard keeps a second first-frame callback from emitting prepared twice.
        if (licensed && preview && !ready) {
            ready = true;
            emit("prepared", 0, null);
            if (!pendingUrl.isEmpty()) {
                String url = pendingUrl;
                pendingUrl = "";
                // Replays with the current generation, which matches this session because the
                // frame callback already passed active().
                startPush(url, generation);
            }
        }
    }

    public void startPush(final String url, final int gen) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> startPush(url, gen));
            return;
        }
        // Calls for a stale generation, or before prepare created a pusher, are silently ignored.
        if (destroyed || generation != gen || pusher == null) return;
        // A null or non-artc URL releases the engine and reports "protocol" -1.
        if (url == null || !url.startsWith("artc://")) {
            fail("protocol", -1);
            return;
        }
        if (!ready) {
            // Only the most recent early URL is kept; maybeReady replays it after prepared is
            // emitted.
            pendingUrl = url;
            return;
        }
        try {
            // publishing gates the media, stats and reconnecting events.
            publishing = true;
            pusher.startPush(url);
        } catch (Exception | LinkageError e) {
            fail("retry", -2);
        }
    }

    public void setMuted(final boolean muted) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(() -> setMuted(muted));
            return;
        }
        try {
            // With no pusher this is a no-op; the mute state is not stored, so a later prepare
            // uses its own muted argument.
            if (pusher != null) pusher.setMute(muted);
        } catch (Exception e) {
            fail("device", -2);
        }
    }

    public void switchCamera() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(this::switchCamera);
            return;
        }
        try {
            // Ignored until ready; a failure emits "camera" without releasing the engine, unlike
            // fail.
            if (pusher != null && ready) pusher.switchCamera();
        } catch (Exception e) {
            emit("camera", -2, null);
        }
    }

    private void fail(final String event, final int code) {
        // Release comes first so the sink sees the event only after the engine is gone; generation
        // is left as is, so the event still carries it.
        releaseEngine();
        emit(event, code, null);
    }

    private void emit(String type, int code, AlivcLivePushStatsInfo stats) {
        // Nothing is sent after destroy, without a sink, or after stop has set generation to -1.
        if (destroyed || sink == null || generation < 0) return;
        // Errors from building the JSON or from the sink itself are swallowed.
        try {
            JSONObject event = new JSONObject();
            event.put("type", type);
            event.put("generation", generation);
            event.put("code", code);
            if (stats != null) {
                event.put("width", stats.videoEncodingWidth);
                event.put("height", stats.videoEncodingHeight);
                event.put("fps", stats.videoUploadFps);
                event.put("bitrate", stats.videoUploadBitrate);
            }
            sink.onEvent(event.toString());
        } catch (Exception ignored) { }
    }

    private void releaseEngine() {
        // State is cleared before SDK teardown, so any callback posted during teardown fails
        // active().
        AlivcLivePusher victim = pusher;
        pusher = null;
        licensed = false;
        preview = false;
        ready = false;
        publishing = false;
        pendingUrl = "";
        if (victim != null) {
            // Each teardown step has its own try, so a failing stopPush does not skip stopPreview
            // or destroy.
            try { victim.stopPush(); } catch (Exception | LinkageError ignored) { }
            try { victim.stopPreview(); } catch (Exception | LinkageError ignored) { }
            try { victim.destroy(); } catch (Exception | LinkageError ignored) { }
        }
        AlivcLiveBase.setListener(null);
        removeAllViews();
    }

    public void stop() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(this::stop);
            return;
        }
        // Generation is reset before release, so unlike fail, stop emits nothing.
        generation = -1;
        releaseEngine();
    }

    public void destroy() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(this::destroy);
            return;
        }
        stop();
        // Set after stop: from here prepare returns at once and emit drops everything, and the
        // sink reference is dropped.
        destroyed = true;
        sink = null;
        if (activity != null) activity.getApplication().unregisterActivityLifecycleCallbacks(this);
    }

    /**
     * Detaching only stops the session; the view is not destroyed, so a later prepare still works.
     */
    @Override protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    @Override public void onActivityPaused(Activity source) {
        // Pause then stop both arrive, but after the first fail the pusher is null, so
        // "background" is emitted once.
        if (source == activity && pusher != null) fail("background", 0);
    }

    @Override public void onActivityStopped(Activity source) {
        if (source == activity && pusher != null) fail("background", 0);
    }

    @Override public void onActivityDestroyed(Activity source) {
        // Destruction of the host ends the view for good and unregisters these callbacks.
        if (source == activity) destroy();
    }

    @Override public void onActivityCreated(Activity source, Bundle state) { }
    @Override public void onActivityResumed(Activity source) { }
    @Override public void onActivitySaveInstanceState(Activity source, Bundle state) { }
    @Override public void onActivityStarted(Activity source) { }
}
