/*
 * Forwards play, stop and destroy for a render view to the process-wide WinnerLiveService, always
 * on the main thread. play waits up to about three seconds for the service to become ready, and a
 * serial counter cancels stale waits when a newer play, stop or destroy arrives.
 */
package uts.sdk.modules.winnerLivePlayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/** Hosts the render view and attaches it to the shared WinnerLiveService. */
public class WinnerLiveHost extends FrameLayout {
	/**
	 * Generation from the latest play call, included in the timeout error event.
	 */
	int generation;
	final WinnerLiveView.EventSink sink;
	private final Handler main = new Handler(Looper.getMainLooper());
	private int playSerial;
	private boolean layoutPending;

	public WinnerLiveHost(Context context, WinnerLiveView.EventSink sink) {
		super(context);
		this.sink = sink;
	}

	@Override
	public void requestLayout() {
		super.requestLayout();
		// 系统尺寸变化可能就是回调里发起的，下一次主循环再重新布局避免递归调度。
		if (layoutPending) return;
		layoutPending = true;
		post(() -> {
			if (getWidth() > 0 && getHeight() > 0) {
				measure(
						MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
				layout(getLeft(), getTop(), getRight(), getBottom());
			}
			layoutPending = false; 
		});
	}

	public void play(String url, int requested, boolean hardwareDecoder, boolean webRtc) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			main.post(() -> play(url, requested, hardwareDecoder, webRtc));
			return;
		}
		generation = requested;
		awaitService(url, hardwareDecoder, webRtc, ++playSerial, 0);
	}

	private void awaitService(String url, boolean hardwareDecoder, boolean webRtc, int serial, int waited) {
		// Polls every 100 ms up to 30 times; a newer play, stop or destroy bumps playSerial and
		// silently ends this chain.
		if (serial != playSerial) return;
		WinnerLiveService service = WinnerLiveService.current;
		if (service != null && service.ready()) { service.attach(this, url, hardwareDecoder, webRtc); return; }
		// 服务尚未就绪时短轮询等待，超时后上报错误，避免永久 loading。
		if (waited < 30) main.postDelayed(() -> awaitService(url, hardwareDecoder, webRtc, serial, waited + 1), 100);
		else sink.onEvent("{\"type\":\"error\",\"generation\":" + generation + ",\"code\":-20}");
	}

	public void stop() {
		if (Looper.myLooper() != Looper.getMainLooper()) { main.post(this::stop); return; }
		playSerial++;
		WinnerLiveService service = WinnerLiveService.current;
		// Only ends the service when this host owns it and it is not retained; a retained service
		// keeps playing.
		if (service != null && service.host == this && !service.retained) service.end();
	}

	public void destroy() {
		if (Looper.myLooper() != Looper.getMainLooper()) { main.post(this::destroy); return; }
		playSerial++;
		WinnerLiveService service = WinnerLiveService.current;
		if (service != null && service.host == this) {
			if (service.retained) {
				// 保留的服务只断开与当前视图的绑定。
				service.host = null;
			} else service.end();
		}
		removeAllViews();
	}
}
