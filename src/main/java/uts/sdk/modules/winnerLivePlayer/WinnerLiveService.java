/*
 * Keeps one live stream playing in a foreground service while the app page changes, is minimised,
 * goes into picture-in-picture or the screen turns off. configure() checks a JSON config, stores
 * it in pending and starts the service. onStartCommand or a main-thread post then passes it to
 * applyConfig, which either keeps or resets quality state and starts a WinnerLiveLease. The page
 * calls attach() to place the WinnerLiveView in its host, and lease data reaches renew(), which
 * switches or restarts the source. When an ABR policy exists, abrTick runs every second and
 * dispatch() drops stale player events before forwarding them to the page sink; end() tears
 * everything down exactly once.
 */
package uts.sdk.modules.winnerLivePlayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The running instance is published through current, which onCreate sets and end() clears. The
 * static pending field carries a config from configure() until onStartCommand takes it.
 */
public class WinnerLiveService extends Service {
  private static final String CHANNEL = "winner_live_playback";
  /**
   * One id is shared by startForeground, every notify and the content intent's request code, so
   * each update replaces the same notification.
   */
  private static final int NOTICE = 7319;
  /**
   * Read by the static configure(), which posts the new config onto this instance's main handler.
   */
  static volatile WinnerLiveService current;
  private static JSONObject pending;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Live id recorded by requestRestore; consumeRestore hands it out once and resets it to 0.
   */
  private long restoreId;
  private JSONObject config;
  WinnerLiveHost host;
  private WinnerLiveView.EventSink pageSink;
  private WinnerLiveLease lease;
  private WinnerLiveView media;
  private FrameLayout overlay;
  private WinnerPipEntryActivity activity;
  /**
   * retained means the view sits in the mini overlay after minimize() and no page receives events.
   * background is set by background() or by entering PiP, and is cleared by attach() and
   * foreground().
   */
  boolean paused, retained, background, pip;
  /**
   * hardware is the decode preference passed to play(); framed records that the current view has
   * produced a first frame or a progress event.
   */
  private boolean resumeOnFocus, focusHeld, hardware = true, framed;
  private MediaSession controls;
  private AudioManager audio;
  private AudioFocusRequest focusRequest;
  private PowerManager.WakeLock wake;
  private int videoWidth, videoHeight;
  /**
   * Generation counter. releaseMedia and play both increment it, so one play() advances it by two,
   * and dispatch() drops any event whose generation differs.
   */
  private int sequence;
  private boolean ended;
  private String source = "";
  private boolean webRtc;
  private String version = "";
  private boolean abrAllowed, abrNotified, huaweiRecoveryUsed, huaweiSurfaceRepairUsed;
  private WinnerLiveAbrPolicy abr;
  private JSONObject abrPlayback;
  /**
   * A value of -1 in huaweiSurfaceWaitingAt means no surface wait is being timed. lastQoeAt is the
   * elapsedRealtime of the last QoE sample.
   */
  private long abrServerOffset, huaweiSurfaceWaitingAt = -1, lastQoeAt, renewFailures;
  /**
   * A negative miniX or miniY selects the default bottom-right placement in showOverlay. miniScale
   * multiplies the 180x112 dp base size of the mini window.
   */
  private float miniX = -1, miniY = -1, miniScale = 1;
  private static final String PREFS = "winner_live_player", MINI_SCALE = "mini_scale";
  /**
   * viewId is a 32-character hex id that groups QoE batches of one viewing. qualitySnapshot holds
   * the last available and cooling lists sent to the page.
   */
  private String desiredTier = "", viewId = UUID.randomUUID().toString().replace("-", ""), qualitySnapshot = "";
  /**
   * Capped at 100 entries by collectQoe, which drops the oldest first.
   */
  private final ArrayDeque<JSONObject> qoeQueue = new ArrayDeque<>();
  private boolean modern() { return abr instanceof WinnerLiveRtsQualityPolicy; }
  /**
   * The capability string picks the three-tier sub-second policy; every other config gets the
   * two-tier policy.
   */
  private WinnerLiveAbrPolicy policy(long now) {
    return config != null && "android-rts-quality-v1".equals(config.optString("capability"))
      ? new WinnerLiveRtsQualityPolicy(now) : new WinnerLiveAbrPolicy(now);
  }
  /**
   * Publishes the unexpired sub tiers to the policy from highest to lowest. Switching up is
   * allowed only while playback is on screen, not retained, backgrounded or in PiP.
   */
  private void refreshLadder() {
    if (!modern()) return;
    java.util.ArrayList<String> order = new java.util.ArrayList<>();
    for (String key : new String[]{"sub_original", "sub_hd", "sub_sd"}) if (tier(key) != null) order.add(key);
    ((WinnerLiveRtsQualityPolicy)abr).available = order.toArray(new String[0]);
    ((WinnerLiveRtsQualityPolicy)abr).allowUp = !background && !retained && !pip;
  }
  /**
   * Once a second this refreshes the ladder, lets the policy decide an action and acts on it, and
   * resends quality state when it changed. It also samples QoE every 60 seconds, then schedules
   * itself again until the session ends or ABR is cleared.
   */
  private final Runnable abrTick = new Runnable() {
    public void run() {
      if (ended || abr == null) return;
      long now = SystemClock.elapsedRealtime();
      refreshLadder();
      updateHuaweiPlayback(now);
      // Counts as healthy while playing with a view present, or while a switch is pending and the
      // view has not been created yet.
      boolean firstFrameHealthy = !paused && (media != null || abr.pending);
      if (huaweiCompatibility()) { boolean displayReady = huaweiDisplayReady(now); firstFrameHealthy = firstFrameHealthy && displayReady; }
      String action = abr.tick(now, firstFrameHealthy, online(), canDowngrade());
      actAbr(action);
      // Compares against the snapshot written by abrNotice, so the page hears about a tier
      // expiring or cooling down without a player event.
      if (!qualitySnapshot.equals(availableQuality().toString() + coolingQuality().toString())) abrNotice("", false);
      if (now - lastQoeAt >= 60000) { collectQoe(); lastQoeAt = now; }
      main.postDelayed(this, 1000);
    }
  };
  /**
   * Focus callbacks are moved to the main thread. On a transient loss the code records whether it
   * was playing and pauses without giving up focus, so the later AUDIOFOCUS_GAIN can resume it.
   */
  private final AudioManager.OnAudioFocusChangeListener focus = change -> main.post(() -> {
    if (ended) return;
    if (change == AudioManager.AUDIOFOCUS_GAIN) {
      if (resumeOnFocus) { resumeOnFocus = false; pause(false); }
    } else if (change == AudioManager.AUDIOFOCUS_LOSS) pause(true);
    else { resumeOnFocus = !paused; paused = true; if (media != null) media.setPaused(true); if (wake.isHeld()) wake.release(); updateNotification(); }
  });
  /**
   * Headphones being unplugged pauses playback and screen-off marks the session as background.
   * ACTION_USER_PRESENT is registered but gets no handling here.
   */
  private final BroadcastReceiver events = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
      if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) pause(true);
      if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) background();
    }
  };
  static boolean configure(Context context, String value) {
    try {
      JSONObject next = new JSONObject(value);
      if (next.optLong("id") <= 0 || (next.optString("token").isEmpty() && next.optString("guestToken").isEmpty()) || !next.optString("base").matches("https?://[^/]+/?")) return false;
      pending = next;
      Intent intent = new Intent(context, WinnerLiveService.class);
      // API 26 and later require startForegroundService, and onCreate answers it with
      // startForeground.
      if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent);
      else context.startService(intent);
      // If the service is already running, the config is also applied directly on the main thread.
      // Whichever of this post and onStartCommand runs second sees the same id, token, identity,
      // version and capability, so it keeps the player.
      if (current != null) current.main.post(() -> { if (current != null) current.applyConfig(next); });
      return true;
    } catch (Exception e) {
      pending = null;
      return false;
    }
  }

  @Override public IBinder onBind(Intent intent) { return null; }
  @Override public void onCreate() {
    super.onCreate();
    current = this;
    // The negated range test also turns NaN into 1, as well as any value outside 0.8 to 4.
    miniScale = getSharedPreferences(PREFS, Context.MODE_PRIVATE).getFloat(MINI_SCALE, 1f);
    if (!(miniScale >= .8f && miniScale <= 4f)) miniScale = 1f;
    audio = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
    wake = ((PowerManager)getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName() + ":live-audio");
    // Without reference counting, one release() frees the lock no matter how many acquire() calls
    // came before.
    wake.setReferenceCounted(false);
    controls = new MediaSession(this, "WinnerLive");
    // The callbacks run on the main handler, so pause() and end() run on the same thread as
    // everything else here.
    controls.setCallback(new MediaSession.Callback() {
      public void onPlay() { pause(false); }
      public void onPause() { pause(true); }
      @Override public void onStop() { end(); }
    }, main);
    controls.setActive(true);
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationChannel value = new NotificationChannel(CHANNEL, "直播播放", NotificationManager.IMPORTANCE_LOW);
      value.setSound(null, null);
      ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(value);
    }
    // Called right away because a service started with startForegroundService must enter the
    // foreground promptly.
    startForeground(NOTICE, notification());
    IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    filter.addAction(Intent.ACTION_SCREEN_OFF);
    filter.addAction(Intent.ACTION_USER_PRESENT);
    // From API 33 a runtime receiver must declare whether it is exported; this one only takes
    // broadcasts from the system.
    if (Build.VERSION.SDK_INT >= 33) WinnerLiveApiHelpers.registerReceiver(this, events, filter, Context.RECEIVER_NOT_EXPORTED);
    else registerReceiver(events, filter);
  }
  /**
   * The "stop" and "toggle" actions come from the notification buttons. If there is still no
   * config after pending is taken, the service ends itself instead of staying in the foreground
   * with nothing to play.
   */
  @Override public int onStartCommand(Intent intent, int flags, int start) {
    if (intent != null && "stop".equals(intent.getAction())) { end(); return START_NOT_STICKY; }
    if (intent != null && "toggle".equals(intent.getAction())) pause(!paused);
    if (pending != null) { JSONObject next = pending; pending = null; applyConfig(next); }
    if (config == null) end();
    return START_NOT_STICKY;
  }
  /**
   * playerChanged becomes true when an existing config differs in id, token, identity (which
   * defaults to token), version or capability. In that case the view, overlay and page binding are
   * dropped.
   * ABR state survives only when the player is unchanged and a policy already exists.
   */
  private void applyConfig(JSONObject next) {
    if (ended) return;
    boolean playerChanged = config != null && (config.optLong("id") != next.optLong("id") || !config.optString("token").equals(next.optString("token"))
      || !config.optString("identity", config.optString("token")).equals(next.optString("identity", next.optString("token")))
      || !config.optString("version").equals(next.optString("version"))
      || !config.optString("capability").equals(next.optString("capability")));
    if (playerChanged) {
      releaseMedia();
      retained = false;
      removeOverlay();
      host = null;
      pageSink = null;
    }
    boolean preserve = !playerChanged && abr != null;
    config = next;
    // A new player starts with hardware decoding and the one-time compatibility retries available
    // again.
    if (huaweiCompatibility() && !preserve) {
      huaweiRecoveryUsed = false;
      huaweiSurfaceRepairUsed = false;
      hardware = true;
      huaweiSurfaceWaitingAt = -1;
    }
    // Clears the tick, the QoE queue and the tier choice, and starts a new viewId. A policy is
    // created only for the two accepted playback shapes.
    if (!preserve) {
      abr = null;
      abrPlayback = null;
      desiredTier = "";
      abrNotified = false;
      main.removeCallbacks(abrTick);
      qoeQueue.clear();
      viewId = UUID.randomUUID().toString().replace("-", "");
      JSONObject rts = next.optJSONObject("playback");
      // The old bridge needs android-abr-v1 with rts_mode half_second. The quality bridge needs
      // android-rts-quality-v1 with quality_version 3 and rts_mode sub_second, and policy() then
      // builds WinnerLiveRtsQualityPolicy.
      boolean oldBridge = "android-abr-v1".equals(next.optString("capability")) && rts != null && "half_second".equals(rts.optString("rts_mode"));
      boolean qualityBridge = "android-rts-quality-v1".equals(next.optString("capability")) && rts != null
        && rts.optInt("quality_version") == 3 && "sub_second".equals(rts.optString("rts_mode"));
      // A config with only a guestToken never gets ABR, because a non-empty token is required.
      if (!next.optString("token").isEmpty() && rts != null && rts.optInt("abr_enabled") == 1 && (oldBridge || qualityBridge)) {
        abr = policy(SystemClock.elapsedRealtime());
        abrPlayback = rts;
        abrAllowed = rts.optInt("abr_enabled") == 1;
        // Difference between the server clock and the local clock, in milliseconds
        abrServerOffset = rts.optLong("server_timestamp", System.currentTimeMillis() / 1000) * 1000 - System.currentTimeMillis();
        // The first tick runs one second after the policy is created.
        main.postDelayed(abrTick, 1000);
      }
    }
    config = next;
    // The previous lease is closed before the new one starts, so only one lease talks to the
    // server at a time.
    if (lease != null) lease.close();
    lease = new WinnerLiveLease(this, next);
    lease.start();
    updateNotification();
  }
  void attach(WinnerLiveHost currentHost, String url, boolean preferHardware, boolean preferWebRts) {
    if (ended || config == null) return;
    host = currentHost; pageSink = currentHost.sink; retained = false; background = false; removeOverlay();
    if (media == null || !version.equals(config.optString("version")) || abr == null && (webRtc != preferWebRts || source.startsWith("artc://") != url.startsWith("artc://"))) {
      // A rebuild resets the policy to its top tier: sub_original for the quality policy, rts for
      // the two-tier one.
      if (abr != null) abr.started(modern() ? "sub_original" : "rts", SystemClock.elapsedRealtime());
      // After the one-time compatibility recovery has been used, hardware decoding stays off for
      // new views.
      play(url, huaweiCompatibility() && huaweiRecoveryUsed ? false : preferHardware, preferWebRts);
    }
    move(media, currentHost); updateNotification();
    if (abr != null) abrNotice("", false);
    // A page that attaches after the first frame gets a firstframe event with the last known size,
    // so it does not wait for one that already happened.
    if (huaweiCompatibility()) framed = media != null && media.hasCurrentVideoFrame();
    if (framed) dispatch("{\"type\":\"firstframe\",\"width\":" + videoWidth + ",\"height\":" + videoHeight + "}");
  }
  /**
   * releaseMedia bumps sequence and ++sequence bumps it again, so the new view's generation
   * matches what dispatch() expects. If audio focus is refused, playback starts paused instead of
   * failing.
   */
  private void play(String url, boolean hardware, boolean preferWebRts) {
    releaseMedia(); source = url; this.hardware = hardware; webRtc = preferWebRts; version = config.optString("version");
    media = new WinnerLiveView(getApplicationContext(), this::dispatch); media.setHuaweiCompatibility(huaweiCompatibility());
    media.play(url, ++sequence, hardware, preferWebRts);
    if (!paused && !requestFocus()) paused = true;
    media.setPaused(paused);
    if (!paused && !wake.isHeld()) wake.acquire();
    updateNotification();
  }
  /**
   * Receives events from the view and synthetic events from this class (paused, abr, stopped,
   * firstframe). The synthetic ones carry no generation and are never filtered.
   */
  private void dispatch(String value) {
    if (ended) return;
    try {
      JSONObject event = new JSONObject(value); if (event.has("generation") && event.optInt("generation") != sequence) return;
      String type = event.optString("type");
      if (huaweiCompatibility()) {
        event.put("huaweiCompat", true);
        // Once the view reports that it uses a software decoder, later rebuilds keep software
        // decoding.
        if (("firstframe".equals(type) || "progress".equals(type)) && media != null && media.playbackHealth().optBoolean("softwareDecoder")) hardware = false;
        if ("surface_lost".equals(type)) { framed = false; if (abr != null) { abr.suspend(SystemClock.elapsedRealtime()); abr.framed = false; } }
      }
      if (abr != null) {
        long now = SystemClock.elapsedRealtime();
        // A one-time notice is forced when auto mode first shows frames on sd_flv, unless the last
        // reason was a license or player error. abrNotice is sent on the first frame after a gap
        // or on every firstframe, and it is forced after a manual switch.
        if (("firstframe".equals(type) || "progress".equals(type)) && !abr.pending) {
          boolean notice = !abrNotified && "auto".equals(abr.choice) && "sd_flv".equals(abr.playingTier()) && !abr.framed
            && !"license_missing".equals(abr.reason) && !"player_error".equals(abr.reason);
          boolean wasFramed = abr.framed;
          abr.frame(now); if (notice) abrNotified = true; if (!wasFramed || "firstframe".equals(type)) abrNotice("", notice || !wasFramed && abr.manualNotify);
          if (!wasFramed) abr.manualNotify = false;
        }
        // Only buffering with reconnecting=1 counts as a reconnect; ordinary buffering is left to
        // the policy's tick.
        if ("buffering".equals(type) && event.optInt("reconnecting") == 1) abr.reconnect(now);
        // A failure while playing online is reported to the policy, with code -3 recorded as
        // license_missing. When offline the policy is only suspended, so lost connectivity is not
        // counted as a tier failure.
        if (("error".equals(type) || "ended".equals(type)) && !paused) {
          if (online()) { abr.reason = event.optInt("code") == -3 ? "license_missing" : "player_error"; actAbr(abr.failed(now, canDowngrade())); }
          else abr.suspend(now);
        }
      }
      if (event.optInt("width") > 0) { videoWidth = event.optInt("width"); videoHeight = event.optInt("height"); }
      if ("firstframe".equals(type) || "progress".equals(type)) framed = true;
      if ("error".equals(type) && android.util.Log.isLoggable("WinnerLiveDiag", android.util.Log.DEBUG)) android.util.Log.i("WinnerLiveDiag", "session_error code=" + event.optInt("code"));
      // Without ABR, an error or end while hidden asks the lease to recover, because no page is
      // attached to retry.
      if (("error".equals(type) || "ended".equals(type)) && abr == null && (retained || background) && lease != null) lease.recover();
      if (host != null && pageSink != null) {
        // The event is relabelled with the host's generation, so the page checks events against
        // its own counter and not the player's.
        event.put("generation", host.generation);
        pageSink.onEvent(event.toString());
      }
    } catch (Exception ignored) {}
  }
  /**
   * Refused until a frame has been shown. The page sink is dropped, so events stop reaching the
   * page while the mini window is up.
   */
  boolean minimize(WinnerPipEntryActivity entry) {
    if (ended || media == null || !framed) return false;
    activity = entry; retained = true; pageSink = null; showOverlay(false); return true;
  }
  void foreground(WinnerPipEntryActivity entry) {
    activity = entry; background = false; if (retained && media != null && !pip) showOverlay(false);
  }
  void background() {
    background = true;
    if (media != null) media.setScreenAwake(false);
  }
  boolean ready() { return !ended && config != null; }
  boolean available() { return !ended && media != null && framed; }
  /**
   * Entering PiP fills the whole window with the view. Leaving PiP shows the mini window again if
   * still retained and in the foreground; otherwise the view goes back to the page host.
   */
  void pictureInPicture(WinnerPipEntryActivity entry, boolean enabled) {
    activity = entry; pip = enabled; if (enabled) { background = true; showOverlay(true); } else { removeOverlay(); if (retained && !background) showOverlay(false); else if (host != null && media != null) move(media, host); }
  }
  /**
   * Builds the overlay on the activity's decor view. In mini mode the saved scale is first clamped
   * to the current window, so a scale from a larger screen cannot overflow.
   */
  private void showOverlay(boolean full) {
    if (activity == null || media == null) return; removeOverlay();
    FrameLayout root = (FrameLayout)activity.getWindow().getDecorView(); if (!full) miniScale = Math.min(miniScale, maxMiniScale(root));
    overlay = new FrameLayout(activity); overlay.setBackgroundColor(Color.BLACK); overlay.setElevation(dp(24));
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(full ? FrameLayout.LayoutParams.MATCH_PARENT : miniWidth(), full ? FrameLayout.LayoutParams.MATCH_PARENT : miniHeight());
    params.gravity = Gravity.TOP | Gravity.LEFT; root.addView(overlay, params); move(media, overlay);
    if (!full) {
      // The default spot is 12 dp from the right and 108 dp from the bottom, and never above 48
      // dp. For example, at density 3 with a 1080 px wide root and scale 1, the window is 540 px
      // wide and x = 1080-540-36 = 504.
      overlay.setX(miniX < 0 ? Math.max(0, root.getWidth() - miniWidth() - dp(12)) : miniX);
      overlay.setY(miniY < 0 ? Math.max(dp(48), root.getHeight() - miniHeight() - dp(108)) : miniY);
      ScaleGestureDetector pinch = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
        @Override public boolean onScale(ScaleGestureDetector detector) { resizeOverlay(root, miniScale * detector.getScaleFactor()); return true; }
        @Override public void onScaleEnd(ScaleGestureDetector detector) { getSharedPreferences(PREFS, MODE_PRIVATE).edit().putFloat(MINI_SCALE, miniScale).apply(); }
      });
      View glass = new View(activity); overlay.addView(glass, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); glass.setContentDescription("返回直播间");
      // Drag moves the mini window, a tap without dragging restores the live page
      glass.setOnTouchListener(new View.OnTouchListener() {
        // Raw touch point and overlay origin at ACTION_DOWN. pinched stays set until the next
        // down, so the rest of a pinch never counts as a drag or a tap.
        float x, y, ox, oy; boolean dragged, pinched;
        public boolean onTouch(View target, MotionEvent event) {
          if (overlay == null) return false;
          pinch.onTouchEvent(event); if (event.getPointerCount() > 1) pinched = true;
          if (event.getActionMasked() == MotionEvent.ACTION_DOWN) { x = event.getRawX(); y = event.getRawY(); ox = overlay.getX(); oy = overlay.getY(); dragged = pinched = false; }
          else if (pinched) return true;
          else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // A move becomes a drag once the total horizontal plus vertical travel exceeds 8 dp;
            // shorter jitter still counts as a tap.
            dragged |= Math.abs(event.getRawX() - x) + Math.abs(event.getRawY() - y) > dp(8);
            // Keeps the window fully inside the root, with 24 dp clear at the top and bottom.
            miniX = Math.max(0, Math.min(root.getWidth() - overlay.getWidth(), ox + event.getRawX() - x));
            miniY = Math.max(dp(24), Math.min(root.getHeight() - overlay.getHeight() - dp(24), oy + event.getRawY() - y));
            overlay.setX(miniX); overlay.setY(miniY);
          } else if (event.getActionMasked() == MotionEvent.ACTION_UP && !dragged) requestRestore();
          return true;
        }
      });
      TextView close = new TextView(activity); close.setText("×"); close.setTextSize(24); close.setTextColor(Color.WHITE); close.setGravity(Gravity.CENTER);
      close.setBackgroundColor(0x88000000); close.setContentDescription("关闭直播");
      FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(dp(40), dp(40), Gravity.TOP | Gravity.RIGHT); overlay.addView(close, closeParams);
      // Closing the mini window ends the whole session, not just the overlay.
      close.setOnClickListener(view -> end());
    }
  }
  /**
   * Rescales around the window's current centre and then clamps it back inside the root. The scale
   * is kept between 0.8 and maxMiniScale.
   */
  private void resizeOverlay(FrameLayout root, float proposed) {
    if (overlay == null) return;
    ViewGroup.LayoutParams p = overlay.getLayoutParams();
    float centerX = overlay.getX() + p.width / 2f, centerY = overlay.getY() + p.height / 2f;
    miniScale = Math.max(.8f, Math.min(maxMiniScale(root), proposed));
    p.width = miniWidth(); p.height = miniHeight(); overlay.setLayoutParams(p);
    miniX = Math.max(0, Math.min(root.getWidth() - p.width, centerX - p.width / 2f));
    miniY = Math.max(dp(24), Math.min(root.getHeight() - p.height - dp(24), centerY - p.height / 2f));
    overlay.setX(miniX); overlay.setY(miniY);
  }
  /**
   * Returns no limit before layout, when the root has zero size. Otherwise the cap is the smaller
   * of the width and height ratios, but never below 1. For example, at density 3 a 1080x2340 root
   * gives min((1080-48)/540, (2340-144)/336), which is about 1.91.
   */
  private float maxMiniScale(FrameLayout root) {
    if (root.getWidth() <= 0 || root.getHeight() <= 0) return Float.MAX_VALUE;
    return Math.max(1, Math.min((float)(root.getWidth() - dp(16)) / dp(180), (float)(root.getHeight() - dp(48)) / dp(112)));
  }
  private int miniWidth() { return Math.round(dp(180) * miniScale); }
  private int miniHeight() { return Math.round(dp(112) * miniScale); }
  private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  /**
   * Does nothing if the view is already in the target. Otherwise it detaches the view first,
   * because a view can have only one parent.
   */
  private static void move(View view, FrameLayout target) {
    if (view == null || view.getParent() == target) return;
    if (view.getParent() instanceof ViewGroup) ((ViewGroup)view.getParent()).removeView(view);
    target.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
  }
  private void removeOverlay() {
    if (overlay == null) return;
    // The view is removed from the overlay before the overlay leaves the window, so the next
    // move() can re-parent it.
    if (media != null && media.getParent() == overlay) overlay.removeView(media);
    if (overlay.getParent() instanceof ViewGroup) ((ViewGroup)overlay.getParent()).removeView(overlay);
    overlay = null;
  }
  /**
   * Records which live to reopen; consumeRestore returns it once. The launcher activity is only
   * brought back when the session is in the background.
   */
  void requestRestore() {
    if (config == null) return; restoreId = config.optLong("id");
    if (background) { Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName()); if (intent != null) { intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); startActivity(intent); } }
  }
  long consumeRestore() { long id = restoreId; restoreId = 0; return id; }
  String guestCredential() { return lease == null ? "" : lease.guestCredential(); }
  /**
   * If the page's identity no longer matches the one in the config (token by default), the session
   * is ended.
   */
  void checkIdentity(String identity) { if (config != null && !config.optString("identity", config.optString("token")).equals(identity)) end(); }
  /**
   * next falls back to the version now playing. ABR sessions end if RTS is turned off or rts_mode
   * no longer fits the policy kind: sub_second for the quality policy, half_second otherwise.
   */
  void renew(JSONObject data) {
    if (ended || config == null) return; String next = data.optString("stream_version", version);
    if (abr != null) {
      if (data.optInt("rts_enabled") != 1 || !(modern() ? "sub_second" : "half_second").equals(data.optString("rts_mode"))) { end(); return; }
      // sameVersion is true when the renewed version equals the current one. When it differs, a
      // fresh policy, top tier, QoE queue and viewId reset the quality state.
      boolean sameVersion = next.equals(config.optString("version")); if (!sameVersion) {
        if (huaweiCompatibility()) { huaweiRecoveryUsed = false; huaweiSurfaceRepairUsed = false; hardware = true; huaweiSurfaceWaitingAt = -1; }
        abr = policy(SystemClock.elapsedRealtime()); desiredTier = modern() ? "sub_original" : "rts"; abrNotified = false; qoeQueue.clear(); viewId = UUID.randomUUID().toString().replace("-", "");
      }
      try { config.put("version", next); } catch (Exception ignored) {}
      abrPlayback = data; abrAllowed = data.optInt("abr_enabled") == 1;
      abrServerOffset = data.optLong("server_timestamp", System.currentTimeMillis() / 1000) * 1000 - System.currentTimeMillis();
      if (modern()) {
        if (!abrAllowed) { end(); return; }
        refreshLadder();
        WinnerLiveRtsQualityPolicy q = (WinnerLiveRtsQualityPolicy)abr;
        // Prefers a pending tier, then the playing one. If that tier is gone, the upgrade
        // observation is cleared and the policy's fallback is tried; if that also has no entry,
        // the session ends.
        String tier = desiredTier.isEmpty() ? abr.playingTier() : desiredTier; JSONObject value = tier(tier);
        if (value == null) {
          q.upgradeFrom = ""; q.observeUntil = 0;
          tier = q.fallback(tier, SystemClock.elapsedRealtime()); value = tier(tier);
          if (value == null) { end(); return; }
          desiredTier = tier; abr.choice = "auto".equals(abr.choice) ? "auto" : tier; abr.reason = "tier_revoked"; abr.manualNotify = true;
        }
        // The source is restarted only when the policy is not exhausted and there is no view, a
        // new version, a pending tier, or a tier other than the one playing. Otherwise only the
        // URL is stored.
        if (!abr.exhausted && (media == null || !sameVersion || !desiredTier.isEmpty() || !tier.equals(abr.playingTier()))) startAbrSource(value.optString("url"), tier, false);
        else source = value.optString("url");
        abrNotice("", false);
        return;
      }
      // When the server disables ABR, the two-tier policy is sent back to rts in auto mode and any
      // suggestion is cleared.
      if (!abrAllowed) {
        if (!"rts".equals(abr.playingTier()) || !desiredTier.isEmpty() && !"rts".equals(desiredTier)) desiredTier = "rts";
        abr.choice = "auto"; abr.manualNotify = false; abr.suggest = false;
      }
      String tier = desiredTier.isEmpty() ? abr.playingTier() : desiredTier; JSONObject value = tier(tier);
      // A revoked non-rts tier falls back to rts. The page is notified only if ABR is still
      // allowed.
      if (!"rts".equals(tier) && value == null) { abr.choice = abrAllowed ? "rts" : "auto"; abr.reason = "tier_revoked"; abr.manualNotify = abrAllowed; desiredTier = "rts"; tier = "rts"; value = tier("rts"); }
      String url = value == null ? data.optString("rts_play_url") : value.optString("url");
      long expires = value == null ? data.optLong("rts_play_url_expires_at") : value.optLong("expires_at");
      // Ends on an empty or expired URL. For example, expires 1000 s against a local time plus
      // offset of 1,000,500 ms gives 1,000,000 <= 1,000,500, so the session ends.
      if (url.isEmpty() || expires * 1000 <= System.currentTimeMillis() + abrServerOffset) { end(); return; }
      if (!abr.exhausted && (media == null || !sameVersion || !desiredTier.isEmpty() || !tier.equals(abr.playingTier()))) startAbrSource(url, tier, "rts".equals(tier));
      else source = url;
      abrNotice("", false); return;
    }
    // Without ABR, an artc URL is used when RTS is on, and the plain play_url otherwise. The plain
    // URL needs hls_available, which defaults to 1.
    boolean artc = data.optInt("rts_enabled") == 1 && data.optString("rts_play_url").startsWith("artc://");
    String url = data.optString(artc ? "rts_play_url" : "play_url");
    if (!artc && data.optInt("hls_available", 1) == 0 || url.isEmpty()) { end(); return; }
    try { config.put("version", next); } catch (Exception ignored) {}
    boolean preferWebRts = artc && "half_second".equals(data.optString("rts_mode"));
    boolean sourceChanged = webRtc != preferWebRts || artc != source.startsWith("artc://");
    // The existing view is kept when version and transport match and the lease is not
    // reconnecting. Otherwise a new view replaces it in the same container, or in the host.
    source = url; if (media != null && version.equals(next) && !sourceChanged && (lease == null || !lease.reconnecting)) return;
    FrameLayout target = media != null && media.getParent() instanceof FrameLayout ? (FrameLayout)media.getParent() : host;
    play(url, hardware, preferWebRts); if (target != null) move(media, target);
  }
  /**
   * Resuming needs audio focus; if it is refused, nothing changes. Pausing releases the wake lock
   * and focus, and both directions suspend the policy's timers.
   */
  void pause(boolean value) {
    resumeOnFocus = false; if (!value && !requestFocus()) return; paused = value;
    if (abr != null) abr.suspend(SystemClock.elapsedRealtime());
    if (media != null) media.setPaused(value);
    if (value) { if (wake.isHeld()) wake.release(); abandonFocus(); } else if (!wake.isHeld()) wake.acquire();
    updateNotification();
  }
  /**
   * A cached grant skips new requests. On API 26 and later the built request is kept so
   * abandonFocus can pass the same object back.
   */
  private boolean requestFocus() {
    if (focusHeld) return true;
    int result;
    if (Build.VERSION.SDK_INT >= 26) {
      focusRequest = WinnerLiveApiHelpers.newFocusRequestBuilder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build())
        .setOnAudioFocusChangeListener(focus, main).build();
      result = audio.requestAudioFocus(focusRequest);
    } else result = audio.requestAudioFocus(focus, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    focusHeld = result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    return focusHeld;
  }
  private void abandonFocus() {
    if (!focusHeld) return;
    if (Build.VERSION.SDK_INT >= 26 && focusRequest != null) audio.abandonAudioFocusRequest(focusRequest);
    else audio.abandonAudioFocus(focus);
    focusHeld = false;
  }
  /**
   * Targets this service with the given action, which onStartCommand reads. The request codes 1
   * and 2 keep the two buttons' PendingIntents apart.
   */
  private PendingIntent command(String action, int requestCode) {
    Intent intent = new Intent(this, WinnerLiveService.class).setAction(action);
    return PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }
  /**
   * The notification is ongoing only while playing, so a paused one can be swiped away. Both
   * actions are shown in the compact media layout.
   */
  private Notification notification() {
    Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? WinnerLiveApiHelpers.createBuilder(this, CHANNEL) : new Notification.Builder(this);
    Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
    if (launch != null) builder.setContentIntent(PendingIntent.getActivity(this, NOTICE, launch, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    builder.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(config == null ? "Winner体育直播" : config.optString("title", "Winner体育直播"))
      .setContentText(paused ? "播放已暂停" : "正在播放直播").setOngoing(!paused).setOnlyAlertOnce(true)
      .addAction(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause, paused ? "播放" : "暂停", command("toggle", 1))
      .addAction(android.R.drawable.ic_menu_close_clear_cancel, "关闭", command("stop", 2)).setStyle(new Notification.MediaStyle().setMediaSession(controls.getSessionToken()).setShowActionsInCompactView(0, 1));
    return builder.build();
  }
  /**
   * One call sends the pause state to the page, updates the media session with speed 0 or 1, and
   * reposts the notification.
   */
  private void updateNotification() {
    if (ended || controls == null) return;
    dispatch("{\"type\":\"paused\",\"paused\":" + paused + "}");
    controls.setPlaybackState(new PlaybackState.Builder().setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_STOP)
      .setState(paused ? PlaybackState.STATE_PAUSED : PlaybackState.STATE_PLAYING, PlaybackState.PLAYBACK_POSITION_UNKNOWN, paused ? 0 : 1).build());
    ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTICE, notification());
  }
  /**
   * Bumping sequence first makes late events from the destroyed view fail the generation check in
   * dispatch().
   */
  private void releaseMedia() {
    sequence++; framed = false; if (media != null) { if (media.getParent() instanceof ViewGroup) ((ViewGroup)media.getParent()).removeView(media); media.destroy(); media = null; }
  }

  /**
   * Compatibility handling applies only under the quality policy and when
   * WinnerLiveView.isHuaweiDevice() is true.
   */
  private boolean huaweiCompatibility() {
    return modern() && WinnerLiveView.isHuaweiDevice();
  }

  /**
   * Counts only while playing, in the foreground or PiP, with the view attached to a parent.
   */
  private boolean huaweiVisible() {
    return !paused && (!background || pip) && media != null && media.getParent() != null;
  }

  /**
   * The software-decoding retry happens at most once per player, while hardware decoding is still
   * on and a lease exists to restart the stream.
   */
  private boolean canRecoverHuawei() {
    return huaweiCompatibility() && huaweiVisible() && !huaweiRecoveryUsed && hardware
      && lease != null && online() && media.canRetryHuaweiSoftware();
  }

  /**
   * A surface wait is timed only while playback should be visible; pausing, going to background or
   * going offline resets the timer. The exhausted check makes the timeout stop playback only once.
   */
  private boolean huaweiDisplayReady(long now) {
    if (!huaweiCompatibility() || media == null) { huaweiSurfaceWaitingAt = -1; return true; }
    if (paused || (background && !pip) || !online()) { huaweiSurfaceWaitingAt = -1; return false; }
    if (media.getParent() != null && media.playbackHealth().optBoolean("surfaceValid")) {
      huaweiSurfaceWaitingAt = -1;
      return true;
    }
    // Give up when no valid surface shows up within 12 seconds
    if (huaweiSurfaceWaitingAt < 0) huaweiSurfaceWaitingAt = now;
    if (!abr.exhausted && now - huaweiSurfaceWaitingAt >= 12000) {
      abr.reason = "first_frame_timeout";
      abr.finishInterruption(now);
      abr.exhausted = true;
      abr.pending = false;
      abr.target = "";
      actAbr("stop");
    }
    return false;
  }

  /**
   * Tells the policy whether the one-time software retry is possible. The one-time surface repair
   * is considered only 2 seconds after a start and outside the policy's sdkUntil window.
   */
  private void updateHuaweiPlayback(long now) {
    if (!huaweiCompatibility() || !(abr instanceof WinnerLiveRtsQualityPolicy)) return;
    ((WinnerLiveRtsQualityPolicy)abr).huaweiCompatibleRetry = canRecoverHuawei();
    if (!huaweiVisible() || huaweiSurfaceRepairUsed || abr.pending || !online()) return;
    if (abr.sdkUntil > 0 || now - abr.started < 2000) return;
    JSONObject health = media.playbackHealth();
    // Frames are decoded but not shown: try one surface repair
    if ((!media.hasCurrentVideoFrame() || health.optLong("lastFrameAgeMs", 0) >= 2000)
      && health.optDouble("renderFps", -1) > 0 && media.repairHuaweiSurface()) huaweiSurfaceRepairUsed = true;
  }
  /**
   * Sends the page one abr event with tier, choice, target, available and cooling lists, and
   * stores the snapshot that abrTick compares against.
   */
  private void abrNotice(String message, boolean force) {
    if (abr == null) return; try { JSONObject value = new JSONObject();
      value.put("type", "abr"); value.put("tier", abr.tier); value.put("choice", abr.choice); value.put("target", abr.target);
      value.put("available", availableQuality()); value.put("cooling", coolingQuality());
      value.put("suggest", abr.suggest); value.put("reason", abr.reason); qualitySnapshot = availableQuality().toString() + coolingQuality().toString();
      value.put("message", message); value.put("notify", force); value.put("exhausted", abr.exhausted); dispatch(value.toString());
    } catch (Exception ignored) {}
  }
  /**
   * stop drops the view, suggest only notifies, and compat switches to software decoding and
   * restarts the same tier at once. Any other action picks a target: the policy's next tier for
   * the quality policy, or sd_flv for down, the current tier for retry_tier and rts otherwise for
   * the two-tier one.
   */
  private void actAbr(String action) {
    if (action.isEmpty() || abr == null || ended) return;
    if ("stop".equals(action)) { desiredTier = ""; releaseMedia(); abrNotice("画面暂时无法恢复，请点击重试", false); return; }
    if ("suggest".equals(action)) { abrNotice("", false); abr.suggest = false; return; }
    if ("compat".equals(action) && huaweiCompatibility()) {
      huaweiRecoveryUsed = true; hardware = false;
      desiredTier = abr.playingTier(); abr.target = desiredTier;
      abr.interrupted(SystemClock.elapsedRealtime()); releaseMedia();
      abrNotice("正在切换兼容播放模式…", false);
      if (lease != null) lease.recoverAfter(0);
      return;
    }
    String target = modern() ? ((WinnerLiveRtsQualityPolicy)abr).next : "down".equals(action) ? "sd_flv" : "retry_tier".equals(action) ? abr.tier : "rts"; desiredTier = target; abr.target = target;
    if (modern()) abr.interrupted(SystemClock.elapsedRealtime());
    releaseMedia(); abrNotice("down".equals(action) ? "正在切换标清播放…" : "画面连接中断，正在重试…", false);
    // quality, down and abandon restart at once. retry_tier waits 2 s on the first locked retry
    // and 5 s after that, and other actions take the policy's recoveryDelay.
    if (lease != null) lease.recoverAfter("quality".equals(action) || "down".equals(action) || "abandon".equals(action) ? 0
      : "retry_tier".equals(action) ? (abr.lockedRetries == 1 ? 2000 : 5000) : abr.recoveryDelay());
    abr.suggest = false;
  }
  /**
   * The new view goes where the old one was, or into the overlay, or into the host. desiredTier is
   * cleared because the switch has now started.
   */
  private void startAbrSource(String url, String tier, boolean preferWebRts) {
    FrameLayout target = media != null && media.getParent() instanceof FrameLayout ? (FrameLayout)media.getParent() : overlay != null ? overlay : host;
    abr.started(tier, SystemClock.elapsedRealtime()); desiredTier = ""; play(url, hardware, preferWebRts); if (target != null) move(media, target);
    abrNotice(abr.switching ? "正在切换播放…" : "正在连接直播…", false);
  }
  /**
   * Only token sessions collect QoE. policy_version is 3 for the quality policy and 2 otherwise,
   * batch_id is unique per sample, and view_id ties samples to one viewing.
   */
  private void collectQoe() {
    if (abr == null || config == null || config.optString("token").isEmpty()) return;
    try {
      JSONObject metrics = new JSONObject();
      metrics.put("watch_ms", abr.watchMs); metrics.put("stall_ms", abr.stallMs); metrics.put("stall_count", abr.stallCount);
      metrics.put("switch_ms", abr.switchMs); metrics.put("switch_count", abr.switchCount); metrics.put("fallback_count", abr.fallbackCount);
      metrics.put("first_frame_ms", abr.firstFrameMs); metrics.put("renew_failures", renewFailures);
      metrics.put("policy_version", modern() ? 3 : 2); metrics.put("choice", abr.choice); metrics.put("reason", abr.reason); metrics.put("network", networkType());
      try { metrics.put("apk_version_code", getPackageManager().getPackageInfo(getPackageName(), 0).versionCode); } catch (Exception ignored) {}
      metrics.put("tier", abr.tier); metrics.put("hidden", retained || background);
      JSONObject item = new JSONObject(); item.put("metrics", metrics.toString()); item.put("view_id", viewId); item.put("batch_id", UUID.randomUUID().toString().replace("-", ""));
      item.put("stream_version", config.optString("version")); qoeQueue.add(item);
      while (qoeQueue.size() > 100) qoeQueue.remove();
    } catch (Exception ignored) {}
  }
  /**
   * Guest sessions report nothing. The oldest sample is offered first and stays queued until it is
   * accepted.
   */
  JSONObject qoeBatch() { return config == null || config.optString("token").isEmpty() ? null : qoeQueue.peek(); }
  /**
   * Removes the head only if it is the same object that was sent, so a stale acknowledgement
   * cannot drop a newer sample.
   */
  void qoeAccepted(JSONObject value) { if (qoeQueue.peek() == value) qoeQueue.remove(); }
  void leaseFailed() { renewFailures++; }
  /**
   * Returns seconds, taken from the current ABR tier's expires_at or, without one, from the RTS or
   * plain URL expiry depending on rts_enabled.
   */
  long currentExpiry(JSONObject rts) {
    JSONObject value = abr == null ? null : tier(abr.tier);
    return value != null ? value.optLong("expires_at") : rts.optInt("rts_enabled") == 1 ? rts.optLong("rts_play_url_expires_at") : rts.optLong("play_url_expires_at");
  }
  private String networkType() {
    try { NetworkInfo info = ((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
      if (info == null || !info.isConnected()) return "offline";
      if (info.getType() == ConnectivityManager.TYPE_WIFI) return "wifi";
      return info.getType() == ConnectivityManager.TYPE_MOBILE ? "cellular" : "other";
    } catch (Exception ignored) { return "other"; }
  }
  private boolean canDowngrade() { return abrAllowed && tier("sd_flv") != null; }
  /**
   * Any error while reading connectivity counts as online.
   */
  private boolean online() {
    try {
      NetworkInfo info = ((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
      return info != null && info.isConnected();
    } catch (Exception ignored) { return true; }
  }
  // Returns the unexpired play tier with the given key whose protocol and URL fit that key
  private JSONObject tier(String key) {
    // expires_at in seconds is multiplied by 1000 and compared with local milliseconds plus
    // abrServerOffset. sub_* keys count only under the quality policy.
    JSONArray tiers = abrPlayback == null ? null : abrPlayback.optJSONArray("play_tiers"); if (tiers == null) return null;
    for (int i = 0; i < tiers.length(); i++) { JSONObject value = tiers.optJSONObject(i);
      if (value != null && key.equals(value.optString("key")) && value.optLong("expires_at") * 1000 > System.currentTimeMillis() + abrServerOffset
        && (modern() && key.matches("sub_(original|hd|sd)") && "sub_second".equals(value.optString("mode")) && "artc".equals(value.optString("protocol"))
          && value.optString("url").startsWith("artc://") || "sd_flv".equals(key) && "flv".equals(value.optString("protocol")) && value.optString("url").startsWith("https://")
          || "rts".equals(key) && "artc".equals(value.optString("protocol")) && value.optString("url").startsWith("artc://"))) return value; }
    return null;
  }
  /**
   * Lists nothing while ABR is disallowed; otherwise keys are listed from highest to lowest
   * quality.
   */
  private JSONArray availableQuality() {
    JSONArray result = new JSONArray(); if (abrAllowed) for (String key : modern() ? new String[]{"sub_original", "sub_hd", "sub_sd"} : new String[]{"rts", "sd_flv"}) if (tier(key) != null) result.put(key); return result;
  }
  private JSONArray coolingQuality() {
    JSONArray result = new JSONArray(); if (abr != null) for (String key : abr.cooling.keySet()) if (abr.cooling(key, SystemClock.elapsedRealtime())) result.put(key); return result;
  }
  boolean abrEnabled() { return abrAllowed; }
  boolean abrManaged() { return abr != null; }
  /**
   * Sessions without ABR always report rts.
   */
  String currentTier() { return abr == null ? "rts" : abr.tier; }
  /**
   * Refuses while paused, offline, without ABR or a lease, or for an unknown tier. Choosing auto
   * or the tier already playing only notifies the page; any other choice marks a pending switch
   * and asks the lease to recover at once.
   */
  boolean setQuality(String selected) {
    if (ended || paused || abr == null || !abrAllowed || lease == null || !online() || !"auto".equals(selected) && tier(selected) == null) return false;
    refreshLadder();
    if (!abr.select(selected, SystemClock.elapsedRealtime())) return false;
    if ("auto".equals(selected) || selected.equals(abr.tier)) { abrNotice("", true); abr.manualNotify = false; return true; }
    desiredTier = selected; abr.target = selected; abr.pending = true; abrNotice("正在切换播放…", false); lease.recoverAfter(0); return true;
  }
  /**
   * Always runs on the main thread. The stopped event is sent before ended is set, because
   * dispatch() ignores everything afterwards. The lease is closed before the view is released, and
   * the activity is told the session is over.
   */
  void end() {
    if (Looper.myLooper() != Looper.getMainLooper()) { main.post(this::end); return; }
    if (ended) return;
    if (android.util.Log.isLoggable("WinnerLiveDiag", android.util.Log.DEBUG)) { StackTraceElement[] trace = Thread.currentThread().getStackTrace(); android.util.Log.i("WinnerLiveDiag", "session_stop caller=" + (trace.length > 3 ? trace[3].toString() : "unknown")); }
    dispatch("{\"type\":\"stopped\"}"); ended = true; main.removeCallbacks(abrTick); qoeQueue.clear(); if (lease != null) { lease.close(); lease = null; } releaseMedia(); removeOverlay();
    if (wake != null && wake.isHeld()) wake.release(); abandonFocus(); if (controls != null) { controls.setActive(false); controls.release(); controls = null; }
    if (activity != null) activity.liveSessionEnded(); activity = null; host = null; pageSink = null; config = null; pending = null; if (current == this) current = null;
    stopForeground(true); stopSelf();
  }
  @Override public void onTaskRemoved(Intent intent) { end(); }
  /**
   * end() ignores repeat calls, so calling it here after an earlier stop only leads to
   * unregistering the receiver.
   */
  @Override public void onDestroy() { end(); try { unregisterReceiver(events); } catch (Exception ignored) {} super.onDestroy(); }
  /**
   * Prints session flags, generation, wake-lock state and view sizes for a dumpsys of this
   * service.
   */
  @Override protected void dump(java.io.FileDescriptor descriptor, java.io.PrintWriter writer, String[] args) {
    writer.println("WinnerLiveSession active=" + !ended + " retained=" + retained + " background=" + background + " pip=" + pip + " paused=" + paused);
    writer.println("media=" + (media != null) + " firstFrame=" + framed + " generation=" + sequence + " wake="
      + (wake != null && wake.isHeld()));
    writer.println("host=" + (host != null) + " overlay=" + (overlay != null) + " video=" + videoWidth + "x" + videoHeight);
    writer.println("size=" + (media == null ? "none" : media.getWidth() + "x" + media.getHeight()));
  }
}
