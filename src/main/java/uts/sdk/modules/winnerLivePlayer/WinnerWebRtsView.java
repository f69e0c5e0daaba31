/*
 * Hosts a WebView that plays a live stream through a fixed bundled page. It serves only three
 * asset files on the virtual assets host and answers any other path on that host with an empty
 * 404. When the page finishes loading, the source and the current paused state are passed to
 * window.WinnerPlayer.start, and the stored source is then cleared. The page reports back through
 * the WinnerRts bridge, whose messages are filtered, tagged with generation and engine, and
 * delivered to the EventSink on the main thread. destroy tears everything down and does nothing
 * after its first call.
 */
package uts.sdk.modules.winnerLivePlayer;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;

import org.json.JSONObject;

/**
 * 受控 WebView 路径：固定页面与脚本只从应用资源读取，其他页面导航一律拒绝。
 */
public class WinnerWebRtsView extends FrameLayout {
	private static final String HOST = "appassets.androidplatform.net";
	private static final String PAGE = "https://appassets.androidplatform.net/winner-rts/index.html";
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Copied into every event this view emits under the key generation.
	 */
	private final int generation;
	private WinnerLiveView.EventSink sink;
	private WebView web;
	private String source;
	private boolean started, paused, destroyed;
	private long lastDiagnostic;

	public WinnerWebRtsView(Context context, String source, int generation,
							WinnerLiveView.EventSink sink) {
		super(context);
		this.source = source;
		this.generation = generation;
		this.sink = sink;
		web = new WebView(context);
		WebSettings s = web.getSettings();
		s.setJavaScriptEnabled(true);
		s.setDomStorageEnabled(true);
		// Lets the page start playback without a user tap.
		s.setMediaPlaybackRequiresUserGesture(false);
		s.setAllowFileAccess(false);
		s.setAllowContentAccess(false);
		s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		web.setBackgroundColor(Color.BLACK);
		web.setFocusable(false);
		// Exposed to page script as window.WinnerRts, and its only method is playback.
		web.addJavascriptInterface(new PlaybackBridge(), "WinnerRts");
		web.setWebChromeClient(new WebChromeClient() {
			@Override public void onPermissionRequest(PermissionRequest request) {
				// Every page permission request is denied, and returning true from
				// onConsoleMessage swallows console output.
				request.deny();
			}
			@Override public boolean onConsoleMessage(ConsoleMessage message) {
				return true;
			}
		});
		web.setWebViewClient(new WebViewClient() {
			@Override public WebResourceResponse shouldInterceptRequest(WebView view,
				WebResourceRequest request) {
				Uri uri = request.getUrl();
				// Requests to other hosts return null and go to the network as usual, so only the
				// assets host is served locally.
				if (!HOST.equals(uri.getHost())) return null;
				String path = uri.getPath();
				boolean allowed = "https".equals(uri.getScheme()) && "GET".equals(request.getMethod())
					&& ("/winner-rts/index.html".equals(path) || "/winner-rts/player.js".equals(path)
					|| "/winner-rts/aliyun-rts-sdk-2.15.0.js".equals(path));
				if (!allowed) {
					return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
						null, new ByteArrayInputStream(new byte[0]));
				}
				// substring(1) drops the leading slash, so /winner-rts/player.js is read from the
				// asset winner-rts/player.js. A missing asset becomes a 404 instead of an
				// exception.
				try {
					return new WebResourceResponse(path.endsWith(".js") ? "application/javascript" : "text/html",
						"UTF-8", getContext().getAssets().open(path.substring(1)));
				} catch (Exception ignored) {
					return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
						null, new ByteArrayInputStream(new byte[0]));
				}
			}
			// Returning true blocks navigation, so every URL except PAGE is refused.
			@Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return !PAGE.equals(url); }
			@Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				return !PAGE.equals(request.getUrl().toString());
			}
			@Override public void onPageFinished(WebView view, String url) {
				// started makes start run only once, even if the page finishes loading again.
				// JSONObject.quote escapes the source into a JS string literal, and paused carries
				// over any setPaused call made before the load.
				if (destroyed || started || !PAGE.equals(url)) return;
				started = true;
				view.evaluateJavascript("window.WinnerPlayer.start(" + JSONObject.quote(WinnerWebRtsView.this.source) + "," + paused + ")", null);
				WinnerWebRtsView.this.source = "";
			}
			@Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Only a failure of the main page is reported, as code -10, through the same path
				// that page events use.
				if (PAGE.equals(failingUrl)) emitError(-10);
			}
		});
		addView(web, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		web.loadUrl(PAGE);
	}

	private void emitError(int code) {
		try {
			JSONObject o = new JSONObject();
			o.put("type", "error");
			o.put("code", code);
			// Going through playback reuses its type filter and its post to the main thread.
			new PlaybackBridge().playback(o.toString());
		} catch (Exception ignored) {}
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
		// Before start has run, only the field changes and onPageFinished passes the value on
		// later. Pausing clears keep-screen-on at once, and only a later firstframe event turns it
		// back on.
		if (web != null && started) {
			web.evaluateJavascript("window.WinnerPlayer.setPaused(" + paused + ")", null);
		}
		if (paused) setKeepScreenOn(false);
	}

	public void destroy() {
		if (destroyed) return;
		destroyed = true;
		source = "";
		sink = null;
		// Drops already-posted bridge events, and destroyed makes any later ones return early.
		main.removeCallbacksAndMessages(null);
		setKeepScreenOn(false);
		if (web != null) {
			// The existence check avoids a script error on a page that never defined WinnerPlayer.
			// The page is blanked before the WebView is destroyed.
			web.evaluateJavascript("window.WinnerPlayer && window.WinnerPlayer.stop()", null);
			web.removeJavascriptInterface("WinnerRts");
			web.stopLoading();
			web.loadUrl("about:blank");
			removeView(web);
			web.destroy();
			web = null;
		}
	}

	/**
	 * Touches are never consumed or delivered to the WebView.
	 */
	@Override public boolean dispatchTouchEvent(MotionEvent event) { return false; }

	public final class PlaybackBridge {
		@JavascriptInterface public void playback(String value) {
			// Runs on a WebView background thread, and null or over-2048-character payloads are
			// dropped before any work is posted.
			if (value == null || value.length() > 2048) return;
			main.post(() -> {
				if (destroyed || sink == null) return;
				try {
					JSONObject raw = new JSONObject(value);
					String type = raw.optString("type");
					// Only these five event types are forwarded, and anything else is silently
					// dropped.
					if (!"firstframe".equals(type) && !"progress".equals(type)
						&& !"buffering".equals(type) && !"error".equals(type)
						&& !"ended".equals(type)) return;
					JSONObject out = new JSONObject();
					out.put("type", type);
					out.put("generation", generation);
					out.put("engine", "web_rts");
					for (String name : new String[] {
						"code", "width", "height", "fps", "droppedFrames", "reconnecting"
					}) {
						// Only finite numbers are copied, as doubles. width:1280 becomes 1280.0,
						// while reconnecting:true, strings and NaN are left out.
						Object v = raw.opt(name);
						if (v instanceof Number && !Double.isNaN(((Number) v).doubleValue())
							&& !Double.isInfinite(((Number) v).doubleValue())) {
							out.put(name, ((Number) v).doubleValue());
						}
					}
					if ("firstframe".equals(type)) setKeepScreenOn(true);
					if ("error".equals(type) || "ended".equals(type)) setKeepScreenOn(false);
					long now = SystemClock.elapsedRealtime();
					// Logs at most once every 2000 ms, and only when DEBUG is loggable for the
					// tag.
					if (Log.isLoggable("WinnerLiveDiag", Log.DEBUG)
						&& now - lastDiagnostic >= 2000) {
						Log.i("WinnerLiveDiag", out.toString());
						lastDiagnostic = now;
					}
					sink.onEvent(out.toString());
				} catch (Exception ignored) {}
			});
		}
	}
}
