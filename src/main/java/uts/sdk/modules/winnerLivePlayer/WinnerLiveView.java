package uts.sdk.modules.winnerLivePlayer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.aliyun.player.AliPlayer;
import com.aliyun.player.AliPlayerFactory;
import com.aliyun.player.AliPlayerGlobalSettings;
import com.aliyun.player.IPlayer;
import com.aliyun.player.bean.InfoCode;
import com.aliyun.player.nativeclass.MediaInfo;
import com.aliyun.player.nativeclass.TrackInfo;
import com.aliyun.player.source.UrlSource;
import com.cicada.player.utils.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class WinnerLiveView extends FrameLayout implements TextureView.SurfaceTextureListener {
	/**
	 * Receives each event as a serialized JSON object; events sent through emit and emitHuawei
	 * arrive on the main looper.
	 */
	public interface EventSink {
		void onEvent(String eventData);
	}

	/**
	 * Both manufacturer and brand must equal HUAWEI, ignoring case and surrounding whitespace; a
	 * null in either gives false.
	 */
	static boolean isHuaweiDevice() {
		return Build.MANUFACTURER != null && Build.BRAND != null &&
			"HUAWEI".equalsIgnoreCase(Build.MANUFACTURER.trim()) &&
			"HUAWEI".equalsIgnoreCase(Build.BRAND.trim());
	}

	private final Handler main = new Handler(Looper.getMainLooper());
	private EventSink sink;
	private AliPlayer player;
	private Surface surface;
	private SurfaceTexture displayTexture;
	/**
	 * -1 means no session; stop resets it to -1, and callbacks compare it with the generation they
	 * captured.
	 */
	private int generation = -1;
	private int width;
	private int height;
	private int frames;
	private long lastSample;
	private long lastFrameAt;
	private boolean destroyed;
	private boolean paused;
	private boolean huaweiCompatibility;
	private boolean huaweiPlayback;
	private boolean prepareRequested;
	private boolean prepared;
	/**
	 * Written inside player listener callbacks and read elsewhere; volatile so readers see the
	 * latest value without locking.
	 */
	private volatile boolean renderingStarted;
	private boolean currentVideoFrame;
	/**
	 * Last texture timestamp accepted as a new frame; frames whose timestamp is not greater are
	 * ignored in Huawei mode.
	 */
	private long surfaceTimestamp;
	private long lastPlayerFrameAt;
	/**
	 * Bumped on every surface reset; queued emitHuawei events carry the epoch they were created in
	 * and are dropped if it has changed.
	 */
	private int surfaceEpoch;
	private Runnable diagnosticTick;
	private int diagnosticFrames;
	private volatile boolean softwareDecoder;
	private volatile boolean avNotSync;
	private volatile String rtsTraceId = "";
	private volatile int networkRtt = -1;
	private volatile int packetLoss = -1;
	private volatile JSONObject delayMetrics;
	private WinnerWebRtsView webPlayer;

	/**
	 * Stays false off Huawei devices; it only takes effect on the next play call, where
	 * huaweiPlayback is derived from it.
	 */
	void setHuaweiCompatibility(boolean enabled) {
		huaweiCompatibility = enabled && isHuaweiDevice();
	}

	/**
	 * True only after a texture frame newer than the last reset was seen in the current Huawei
	 * session, while the surface is still valid.
	 */
	boolean hasCurrentVideoFrame() {
		return huaweiPlayback && currentVideoFrame && validHuaweiSurface() &&
			player != null && !destroyed;
	}

	private boolean validHuaweiSurface() {
		return surface != null && surface.isValid() && displayTexture != null;
	}

	/**
	 * Builds a snapshot that skips any field that cannot be read; metric values pass through
	 * putMetric, so negative or non-numeric ones are left out.
	 */
	JSONObject playbackHealth() {
		JSONObject data = new JSONObject();
		try {
			data.put("huaweiCompatibility", huaweiPlayback);
			data.put("surfaceValid", validHuaweiSurface());
			data.put("currentVideoFrame", hasCurrentVideoFrame());
			data.put("softwareDecoder", softwareDecoder);
			data.put("sdkRenderingStarted", renderingStarted);
			data.put("surfaceEpoch", surfaceEpoch);
			if (width > 0 && height > 0) {
				data.put("width", width);
				data.put("height", height);
			}
			if (lastFrameAt > 0) {
				data.put("lastFrameAgeMs", SystemClock.elapsedRealtime() - lastFrameAt);
			}
			if (lastPlayerFrameAt > 0) {
				data.put("lastVideoFrameAgeMs", SystemClock.elapsedRealtime() - lastPlayerFrameAt);
			}
			AliPlayer current = player;
			if (current != null && !destroyed) {
				// Starts TRUE when a size is known, otherwise null; with 0x0 and no readable
				// tracks the key is omitted entirely.
				Boolean videoTrack = width > 0 && height > 0 ? Boolean.TRUE : null;
				try {
					MediaInfo info = current.getMediaInfo();
					if (info != null && info.getTrackInfos() != null &&
						!info.getTrackInfos().isEmpty()) {
						boolean hasVideoTrack = false;
						for (TrackInfo track : info.getTrackInfos()) {
							if (track.getType() == TrackInfo.Type.TYPE_VIDEO) {
								hasVideoTrack = true;
								break;
							}
						}
						// With a non-empty track list and no size, this gives false when no video
						// track exists; a known size always keeps it true.
						videoTrack = hasVideoTrack || Boolean.TRUE.equals(videoTrack);
					}
				} catch (Exception ignored) {
					// 媒体轨道信息不可用时保留视频尺寸得出的结果。
				}
				if (videoTrack != null) {
					data.put("videoTrack", videoTrack.booleanValue());
				}
				IPlayer.Option[] options = {
					IPlayer.Option.RenderFPS,
					IPlayer.Option.VideoBitrate,
					IPlayer.Option.AudioBitrate,
					IPlayer.Option.DownloadBitrate
				};
				for (IPlayer.Option option : options) {
					String key = option == IPlayer.Option.RenderFPS ? "renderFps" :
						option == IPlayer.Option.VideoBitrate ? "videoBitrate" :
						option == IPlayer.Option.AudioBitrate ? "audioBitrate" : "downloadBitrate";
					try {
						// Each option is read on its own, so one failing getOption does not drop
						// the others.
						putMetric(data, key, current.getOption(option));
					} catch (Exception ignored) {}
				}
			}
		} catch (Exception ignored) {}
		return data;
	}

	/** 判断华为兼容播放是否已有码流却没有新画面，可改用软件解码重试。 */
	boolean canRetryHuaweiSoftware() {
		// Decided entirely from state; a paused session or one already on software decoding never
		// qualifies.
		if (!huaweiPlayback || paused || softwareDecoder) {
			return false;
		}
		AliPlayer current = player;
		if (current == null || destroyed || !validHuaweiSurface()) {
			return false;
		}
		JSONObject data = playbackHealth();
		// optBoolean yields false when videoTrack is absent, so an unknown track state blocks the
		// retry, as does a stream with neither a positive video nor audio bitrate.
		if (!data.optBoolean("videoTrack") ||
			(data.optDouble("videoBitrate", -1) <= 0 &&
				data.optDouble("audioBitrate", -1) <= 0)) {
			return false;
		}
		double renderFps = data.optDouble("renderFps", -1);
		// Once a frame has been seen, the retry needs renderFps exactly 0 and at least 10000 ms
		// without a new frame: 12000 ms with fps 0 gives true, 8000 ms gives false.
		if (lastPlayerFrameAt > 0) {
			return renderFps == 0 && data.optDouble("lastVideoFrameAgeMs", -1) >= 10000;
		}
		// Without any seen frame, retry only when the SDK never reported rendering start and fps
		// is missing or zero.
		return !renderingStarted && (!data.has("renderFps") || renderFps == 0);
	}

	/** 重新绑定当前 Surface，进入新的 Surface 代际并通知画面丢失。 */
	boolean repairHuaweiSurface() {
		AliPlayer current = player;
		if (!huaweiPlayback || paused || current == null || destroyed || !validHuaweiSurface()) {
			return false;
		}
		try {
			// Bumping the epoch first makes queued firstframe events from the old binding stale
			// before the surface is detached and reattached.
			resetHuaweiSurfaceFrame();
			current.setSurface(null);
			current.setSurface(surface);
			current.surfaceChanged();
			// startHuawei does nothing until prepared is set, so a repair before onPrepared only
			// rebinds.
			startHuawei(current, generation);
			// Delivered only if no new frame arrives in the new epoch before the posted task runs.
			emitHuawei("surface_lost", current, generation, surfaceEpoch);
			return true;
		} catch (Exception | LinkageError ignored) {
			return false;
		}
	}

	private void prepareHuawei(AliPlayer current, int currentGeneration) {
		if (!active(current, currentGeneration) || !huaweiPlayback || !validHuaweiSurface()) {
			return;
		}
		try {
			current.setSurface(surface);
			current.surfaceChanged();
			// The first call with a valid surface prepares; later calls come from a replaced
			// surface and only restart playback on the new binding.
			if (!prepareRequested) {
				prepareRequested = true;
				current.prepare();
			} else {
				startHuawei(current, currentGeneration);
			}
		} catch (Exception | LinkageError ignored) {
			emit("error", currentGeneration, -2);
		}
	}

	private void startHuawei(AliPlayer current, int currentGeneration) {
		// Starts only for the live generation, after onPrepared has run on the main thread, while
		// unpaused and with a valid surface.
		if (!active(current, currentGeneration) || !huaweiPlayback || !prepared ||
			paused || !validHuaweiSurface()) {
			return;
		}
		try {
			current.start();
		} catch (Exception | LinkageError ignored) {
			emit("error", currentGeneration, -2);
		}
	}

	private void resetHuaweiSurfaceFrame() {
		surfaceEpoch++;
		currentVideoFrame = false;
		frames = 0;
		diagnosticFrames = 0;
		lastFrameAt = 0;
		lastSample = SystemClock.elapsedRealtime();
		SurfaceTexture texture = displayTexture;
		// Captures the texture's current timestamp so a frame already on it is not counted as new
		// in the fresh epoch.
		surfaceTimestamp = texture != null ? texture.getTimestamp() : 0;
	}

	private void emitHuawei(String type, AliPlayer current, int currentGeneration, int epoch) {
		main.post(() -> {
			// Checked when the task runs, not when it is queued: firstframe is dropped if the
			// frame is no longer current, and surface_lost is dropped if a frame has already come
			// back.
			if (!active(current, currentGeneration) || !huaweiPlayback ||
				sink == null || surfaceEpoch != epoch ||
				("firstframe".equals(type) && !hasCurrentVideoFrame()) ||
				("surface_lost".equals(type) && hasCurrentVideoFrame())) {
				return;
			}
			try {
				JSONObject data = new JSONObject();
				data.put("type", type);
				data.put("generation", currentGeneration);
				data.put("code", 0);
				data.put("width", width);
				data.put("height", height);
				sink.onEvent(data.toString());
			} catch (Exception ignored) {}
		});
	}

	public void play(String url, int requestGeneration, boolean hardwareDecoder) {
		// Defaults to the AliPlayer path rather than WebRTS.
		play(url, requestGeneration, hardwareDecoder, false);
	}

	public void play(
		String url,
		int requestGeneration,
		boolean hardwareDecoder,
		boolean preferWebRts
	) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			main.post(() -> {
				play(url, requestGeneration, hardwareDecoder, preferWebRts);
			});
			return;
		}
		if (destroyed) {
			return;
		}
		// stop releases the previous player and web view and sets generation to -1 before the new
		// generation is stored.
		stop();
		generation = requestGeneration;
		huaweiPlayback = huaweiCompatibility && !preferWebRts &&
			url != null && url.startsWith("artc://");
		prepareRequested = false;
		prepared = false;
		renderingStarted = false;
		currentVideoFrame = false;
		if (huaweiPlayback) {
			// Bumping the epoch also invalidates Huawei events still queued from the previous
			// session.
			resetHuaweiSurfaceFrame();
		}
		width = 0;
		height = 0;
		frames = 0;
		lastSample = SystemClock.elapsedRealtime();
		lastFrameAt = 0;
		diagnosticFrames = 0;
		// Starts as the inverse of the hardware request; the info listener can later set it when
		// the SDK falls back to software.
		softwareDecoder = !hardwareDecoder;
		avNotSync = false;
		rtsTraceId = "";
		networkRtt = -1;
		packetLoss = -1;
		delayMetrics = null;
		try {
			// Error codes: -1 for a null or unsupported scheme, -3 for missing license metadata,
			// -2 for any exception thrown while setting up.
			if (url == null || (!url.startsWith("artc://") && !url.startsWith("https://") && !url.startsWith("http://"))) {
				emit("error", requestGeneration, -1);
				return;
			}
			if (preferWebRts) {
				// No AliPlayer is created here, so player stays null; web events are forwarded
				// only while this generation is still current.
				webPlayer = new WinnerWebRtsView(getContext(), url, requestGeneration, event -> {
					if (!destroyed && generation == requestGeneration) {
						EventSink currentSink = sink;
						if (currentSink != null) {
							currentSink.onEvent(event);
						}
					}
				});
				addView(webPlayer, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				return;
			}
			ApplicationInfo info = getContext().getPackageManager().getApplicationInfo(
				getContext().getPackageName(),
				PackageManager.GET_META_DATA
			);
			Bundle metadata = info.metaData;
			// Both the license key and the license file entries must be present and non-empty.
			if (metadata == null || metadata.getString("com.aliyun.alivc_license.licensekey", "").isEmpty() ||
				metadata.getString("com.aliyun.alivc_license.licensefile", "").isEmpty()) {
				emit("error", requestGeneration, -3);
				return;
			}
			AliPlayerGlobalSettings.setOption(6, 0);
			Logger.getInstance(getContext()).enableConsoleLog(false);
			AliPlayer current = AliPlayerFactory.createAliPlayer(getContext());
			// Stored before listeners are attached so that active() matches this player in every
			// callback.
			player = current;
			current.enableHardwareDecoder(hardwareDecoder);
			current.setOnInfoListener(message -> {
				if (!active(current, requestGeneration)) {
					return;
				}
				if (message.getCode() == InfoCode.DemuxerTraceID) {
					String traceId = message.getExtraMsg();
					// A trace id is kept only if it is 1 to 128 letters, digits, underscores or
					// hyphens; otherwise the previous value stays.
					if (traceId != null && traceId.matches("[A-Za-z0-9_-]{1,128}")) {
						rtsTraceId = traceId;
					}
				} else if (message.getCode() == InfoCode.SwitchToSoftwareVideoDecoder) {
					softwareDecoder = true;
				}
			});
			current.setOnNetworkStatsListener(stats -> {
				if (!active(current, requestGeneration)) {
					return;
				}
				networkRtt = stats.rttMs;
				packetLoss = stats.packetLossRatePercentage;
			});
			current.setOnAVNotSyncStatusListener(new IPlayer.OnAVNotSyncStatusListener() {
				@Override public void onAVNotSyncStart(int state) {
					if (active(current, requestGeneration)) {
						avNotSync = true;
					}
				}
				@Override public void onAVNotSyncEnd() {
					if (active(current, requestGeneration)) {
						avNotSync = false;
					}
				}
			});
			current.setOnReportEventListener(event -> {
				if (!active(current, requestGeneration) || !"154".equals(event.get("code"))) {
					return;
				}
				try {
					JSONObject metrics = new JSONObject();
					// Each listed key is parsed as a double; missing, non-numeric or negative
					// values are skipped, and the stored object is replaced only when at least one
					// value was parsed.
					for (String key : new String[] { "gd", "td", "nd", "jd", "ud", "dd", "rd" }) {
						String value = event.get(key);
						if (value == null) {
							continue;
						}
						try {
							putMetric(metrics, key, Double.valueOf(value));
						} catch (NumberFormatException ignored) {}
					}
					if (metrics.length() > 0) {
						metrics.put("sampledAtMs", SystemClock.elapsedRealtime());
						delayMetrics = metrics;
					}
				} catch (Exception ignored) {}
			});
			startDiagnostics(current, requestGeneration);
			current.setScaleMode(IPlayer.ScaleMode.SCALE_ASPECT_FIT);
			// The Huawei path binds the surface in prepareHuawei instead; here the surface may
			// still be null until onSurfaceTextureAvailable binds it.
			if (!huaweiPlayback) {
				current.setSurface(surface);
			}
			current.setOnPreparedListener(() -> {
				if (!active(current, requestGeneration)) {
					return;
				}
				if (huaweiPlayback) {
					// prepared is set on the main thread, the same thread that checks it in
					// startHuawei and onSurfaceTextureUpdated.
					main.post(() -> {
						if (!active(current, requestGeneration)) {
							return;
						}
						prepared = true;
						startHuawei(current, requestGeneration);
					});
				} else if (!paused) {
					current.start();
				}
			});
			current.setOnRenderingStartListener(() -> {
				if (!active(current, requestGeneration)) {
					return;
				}
				if (huaweiPlayback) {
					// In Huawei mode rendering start is only recorded; firstframe waits for a
					// newer texture timestamp in onSurfaceTextureUpdated.
					renderingStarted = true;
				} else {
					emit("firstframe", requestGeneration, 0);
				}
			});
			current.setOnErrorListener(error -> {
				if (active(current, requestGeneration)) {
					emit("error", requestGeneration, error.getCode().getValue());
				}
			});
			current.setOnCompletionListener(() -> {
				if (active(current, requestGeneration)) {
					emit("ended", requestGeneration, 0);
				}
			});
			current.setOnVideoSizeChangedListener((videoWidth, videoHeight) -> {
				if (!active(current, requestGeneration)) {
					return;
				}
				// Portrait video fills the view and everything else fits: 720x1280 uses
				// ASPECT_FILL, 1280x720 uses ASPECT_FIT.
				current.setScaleMode(
					videoWidth > 0 && videoHeight > videoWidth
						? IPlayer.ScaleMode.SCALE_ASPECT_FILL
						: IPlayer.ScaleMode.SCALE_ASPECT_FIT
				);
				width = videoWidth;
				height = videoHeight;
				emit("size", requestGeneration, 0);
			});
			current.setOnLoadingStatusListener(new IPlayer.OnLoadingStatusListener() {
				@Override public void onLoadingBegin() {
					if (active(current, requestGeneration)) {
						emit("buffering", requestGeneration, 0);
					}
				}
				@Override public void onLoadingEnd() {}
				@Override public void onLoadingProgress(int percent, float kbps) {}
			});
			UrlSource source = new UrlSource();
			source.setUri(url);
			current.setDataSource(source);
			if (huaweiPlayback) {
				// Without a valid surface this returns early, and the deferred prepare runs from
				// onSurfaceTextureAvailable.
				prepareHuawei(current, requestGeneration);
			} else {
				current.prepare();
			}
		} catch (Exception | LinkageError ignored) {
			emit("error", requestGeneration, -2);
		}
	}

	private boolean active(AliPlayer current, int requestGeneration) {
		// A callback is live only while the view is not destroyed and both its player and its
		// generation are still the current ones.
		return !destroyed && player == current && generation == requestGeneration;
	}

	private void startDiagnostics(AliPlayer current, int requestGeneration) {
		// Runs only when the WinnerLiveDiag tag is loggable at DEBUG; otherwise no tick is
		// scheduled.
		if (!Log.isLoggable("WinnerLiveDiag", Log.DEBUG)) {
			return;
		}
		final long startedAt = SystemClock.elapsedRealtime();
		diagnosticTick = new Runnable() {
			private long sampledAt = startedAt;

			@Override public void run() {
				if (!active(current, requestGeneration)) {
					return;
				}
				long now = SystemClock.elapsedRealtime();
				try {
					JSONObject data = new JSONObject();
					data.put("type", "diagnostic");
					data.put("generation", requestGeneration);
					data.put("sdkVersion", AliPlayerFactory.getSdkVersion());
					data.put("elapsedMs", now - startedAt);
					data.put("width", width);
					data.put("height", height);
					data.put("softwareDecoder", softwareDecoder);
					data.put("avNotSync", avNotSync);
					if (huaweiPlayback) {
						data.put("playbackHealth", playbackHealth());
					}
					// Frames since the previous tick, per second: 50 frames over 2000 ms gives 25;
					// max(1, ...) avoids dividing by zero.
					data.put("surfaceFps", diagnosticFrames * 1000.0 /
						Math.max(1, now - sampledAt));
					data.put("lastFrameAgeMs", lastFrameAt == 0 ? -1 : now - lastFrameAt);
					putMetric(data, "renderFps", current.getOption(IPlayer.Option.RenderFPS));
					putMetric(data, "videoBitrate", current.getOption(IPlayer.Option.VideoBitrate));
					putMetric(data, "audioBitrate", current.getOption(IPlayer.Option.AudioBitrate));
					putMetric(data, "downloadBitrate", current.getOption(IPlayer.Option.DownloadBitrate));
					if (networkRtt >= 0) {
						data.put("networkRttMs", networkRtt);
					}
					if (packetLoss >= 0) {
						data.put("packetLossPercent", packetLoss);
					}
					if (!rtsTraceId.isEmpty()) {
						data.put("traceId", rtsTraceId);
					}
					JSONObject rtsDelay = delayMetrics;
					if (rtsDelay != null) {
						data.put("rtsDelay", rtsDelay);
					}
					Log.i("WinnerLiveDiag", data.toString());
				} catch (Exception ignored) {}
				// Counters reset even when building the log fails; the tick reschedules itself
				// only while still active, and stop removes it.
				diagnosticFrames = 0;
				sampledAt = now;
				if (active(current, requestGeneration)) {
					main.postDelayed(this, 2000);
				}
			}
		};
		main.postDelayed(diagnosticTick, 2000);
	}

	private void putMetric(JSONObject data, String key, Object value) throws JSONException {
		// Non-numbers, NaN, infinities and negatives are dropped; accepted values are always
		// stored as doubles.
		if (value instanceof Number) {
			double number = ((Number) value).doubleValue();
			if (!Double.isNaN(number) && !Double.isInfinite(number) && number >= 0) {
				data.put(key, number);
			}
		}
	}

	private void emit(String type, int requestGeneration, int code) {
		main.post(() -> {
			// Checked when the task runs, so events from a stopped session are discarded; width
			// and height are read at delivery time.
			if (!destroyed && generation == requestGeneration && sink != null) {
				try {
					JSONObject data = new JSONObject();
					data.put("type", type);
					data.put("generation", requestGeneration);
					data.put("code", code);
					data.put("width", width);
					data.put("height", height);
					sink.onEvent(data.toString());
				} catch (Exception ignored) {}
			}
		});
	}

	/**
	 * Not tied to a generation: it applies to whichever player and web view are current at the
	 * moment.
	 */
	public void setPaused(boolean value) {
		paused = value;
		AliPlayer current = player;
		if (current != null) {
			if (value) {
				current.pause();
			} else if (huaweiPlayback) {
				// Resuming in Huawei mode goes through startHuawei, so it cannot start before
				// prepare or without a valid surface.
				startHuawei(current, generation);
			} else {
				current.start();
			}
		}
		WinnerWebRtsView currentWebPlayer = webPlayer;
		if (currentWebPlayer != null) {
			currentWebPlayer.setPaused(value);
		}
		if (value) {
			setScreenAwake(false);
		}
	}

	public void setScreenAwake(boolean value) {
		setKeepScreenOn(value);
		WinnerWebRtsView currentWebPlayer = webPlayer;
		if (currentWebPlayer != null) {
			currentWebPlayer.setKeepScreenOn(value);
		}
	}

	public void stop() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			main.post(this::stop);
			return;
		}
		// Clearing the generation first makes every queued emit from the old session fail its
		// check.
		generation = -1;
		prepareRequested = false;
		prepared = false;
		renderingStarted = false;
		currentVideoFrame = false;
		lastPlayerFrameAt = 0;
		if (diagnosticTick != null) {
			main.removeCallbacks(diagnosticTick);
		}
		diagnosticTick = null;
		WinnerWebRtsView currentWebPlayer = webPlayer;
		if (currentWebPlayer != null) {
			webPlayer = null;
			currentWebPlayer.destroy();
			removeView(currentWebPlayer);
		}
		AliPlayer current = player;
		// player is cleared before release, so late callbacks from the old player fail active().
		player = null;
		if (current != null) {
			try {
				current.setSurface(null);
				current.releaseAsync();
			} catch (Exception | LinkageError ignored) {}
		}
		setKeepScreenOn(false);
	}

	public void destroy() {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			main.post(this::destroy);
			return;
		}
		stop();
		// Set after stop and never cleared, so later play calls return immediately.
		destroyed = true;
		sink = null;
		if (surface != null) {
			surface.release();
			surface = null;
		}
		displayTexture = null;
	}

	public WinnerLiveView(Context context, EventSink eventSink) {
		super(context);
		sink = eventSink;
		TextureView view = new TextureView(context);
		view.setSurfaceTextureListener(this);
		addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
		if (destroyed) {
			return;
		}
		// A new texture replaces the old Surface, which is released first.
		if (surface != null) {
			surface.release();
		}
		surface = new Surface(texture);
		displayTexture = texture;
		if (huaweiPlayback) {
			// A new surface opens a new epoch, then either triggers the deferred prepare or
			// rebinds and restarts, and reports surface_lost unless a frame wins the race.
			resetHuaweiSurfaceFrame();
			if (player != null) {
				prepareHuawei(player, generation);
				emitHuawei("surface_lost", player, generation, surfaceEpoch);
			}
		} else if (player != null) {
			player.setSurface(surface);
		}
	}

	@Override public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
		// In Huawei mode, size changes are forwarded only for the current texture while its
		// surface is valid.
		if (!huaweiPlayback || (texture == displayTexture && validHuaweiSurface())) {
			AliPlayer current = player;
			if (current != null) {
				current.surfaceChanged();
			}
		}
	}

	@Override public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
		// A texture that is no longer current in Huawei mode is ignored; returning true lets
		// TextureView release it.
		if (huaweiPlayback && texture != displayTexture) {
			return true;
		}
		if (player != null) {
			player.setSurface(null);
		}
		if (surface != null) {
			surface.release();
			surface = null;
		}
		displayTexture = null;
		if (huaweiPlayback) {
			resetHuaweiSurfaceFrame();
			AliPlayer current = player;
			if (current != null) {
				emitHuawei("surface_lost", current, generation, surfaceEpoch);
			}
		}
		return true;
	}

	@Override public void onSurfaceTextureUpdated(SurfaceTexture texture) {
		AliPlayer current = player;
		if (current == null || destroyed) {
			return;
		}
		if (huaweiPlayback) {
			// Huawei frames count only for the current texture after prepare and rendering start,
			// and only when the timestamp is newer than the last one accepted.
			if (paused || texture != displayTexture || !validHuaweiSurface() ||
				!prepared || !renderingStarted) {
				return;
			}
			long timestamp = texture.getTimestamp();
			if (timestamp <= surfaceTimestamp) {
				return;
			}
			surfaceTimestamp = timestamp;
			lastPlayerFrameAt = SystemClock.elapsedRealtime();
			if (!currentVideoFrame) {
				currentVideoFrame = true;
				emitHuawei("firstframe", current, generation, surfaceEpoch);
			}
		}
		// Each delivered frame keeps the screen on; pausing clears it through setScreenAwake.
		setKeepScreenOn(true);
		frames += 1;
		diagnosticFrames += 1;
		lastFrameAt = SystemClock.elapsedRealtime();
		long now = SystemClock.elapsedRealtime();
		long elapsed = now - lastSample;
		// A progress event goes out at most once per second: 30 frames over 1000 ms gives fps 30.
		if (elapsed < 1000) {
			return;
		}
		try {
			JSONObject data = new JSONObject();
			data.put("type", "progress");
			data.put("generation", generation);
			data.put("width", width);
			data.put("height", height);
			data.put("fps", frames * 1000.0 / elapsed);
			putMetric(data, "downloadBitrate",
				current.getOption(IPlayer.Option.DownloadBitrate));
			MediaInfo info = current.getMediaInfo();
			if (info != null && info.getTrackInfos() != null) {
				for (TrackInfo track : info.getTrackInfos()) {
					// Reports the first track with a positive video bitrate as the declared
					// bitrate.
					if (track.getVideoBitrate() > 0) {
						data.put("declaredBitrate", track.getVideoBitrate());
						break;
					}
				}
			}
			if (sink != null) {
				sink.onEvent(data.toString());
			}
		} catch (Exception ignored) {}
		// The counting window restarts even if building the event failed.
		frames = 0;
		lastSample = now;
	}
}
