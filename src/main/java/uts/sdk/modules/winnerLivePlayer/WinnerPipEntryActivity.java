/*
 * Extends the Pandora entry activity to track live-stream picture-in-picture state and pass
 * lifecycle changes to the shared WinnerLiveService.current instance. Public methods move quality,
 * minimize, stop and identity requests onto the UI thread and read the current service again
 * there, so a service that was cleared in the meantime is skipped. PiP entry starts in
 * onUserLeaveHint, which enters PiP by hand before API 31 and relies on auto-enter params from API
 * 31. onPictureInPictureModeChanged records the result and broadcasts it within the app package.
 * onResume and onStop then decide whether leaving PiP restores the live room or ends the session.
 */
package uts.sdk.modules.winnerLivePlayer;

import android.app.KeyguardManager;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.PowerManager;
import android.util.Rational;

import io.dcloud.PandoraEntryActivity;

/**
 * Pandora 启动入口：维护直播画中画状态，并把生命周期变化转交给 WinnerLiveService。
 */
public class WinnerPipEntryActivity extends PandoraEntryActivity {
	public static final String ACTION_STATE = "com.meiguo.winnersport.LIVE_PIP_STATE";
	private boolean livePipEligible;
	private boolean livePipActive;
	private boolean livePipEntering;
	private boolean livePipExiting;
	private boolean livePipRestorePending;
	private boolean resumed;
	private double livePipRatio = 16.0 / 9.0;

	public boolean supportsLiveAbr() { return true; }
	public boolean supportsLiveQuality() { return true; }
	public boolean supportsLiveRtsQuality() { return true; }
	public boolean supportsLiveBackground() { return true; }

	public boolean setLiveQuality(String quality) {
		WinnerLiveService service = WinnerLiveService.current;
		// Returns false when no service exists or the quality is not one of the six accepted
		// names. A true result only means the switch was queued, not that it was applied.
		if (service == null || (!"auto".equals(quality) && !"rts".equals(quality)
			&& !"sd_flv".equals(quality) && !"sub_original".equals(quality)
			&& !"sub_hd".equals(quality) && !"sub_sd".equals(quality))) return false;
		// The identity check turns the queued switch into a no-op if a different service became
		// current before the UI thread runs it.
		runOnUiThread(() -> { if (WinnerLiveService.current == service) service.setQuality(quality); });
		return true;
	}

	public boolean configureLiveSession(String config) {
		return WinnerLiveService.configure(this, config);
	}

	public boolean minimizeLiveSession() {
		WinnerLiveService service = WinnerLiveService.current;
		if (service == null || !service.available()) return false;
		runOnUiThread(() -> { if (WinnerLiveService.current != null) WinnerLiveService.current.minimize(this); });
		return true;
	}

	/**
	 * Clears eligibility and, on API 31+, turns auto-enter off so the system stops entering PiP.
	 * The isFinishing/isDestroyed guard and the swallowed IllegalStateException keep a late call
	 * from crashing an activity that is going away.
	 */
	void liveSessionEnded() {
		livePipEligible = false;
		if (!isLivePipSupported()) return;
		PictureInPictureParams.Builder params = new PictureInPictureParams.Builder();
		if (Build.VERSION.SDK_INT >= 31) params.setAutoEnterEnabled(false);
		try { if (!isFinishing() && !isDestroyed()) setPictureInPictureParams(params.build()); }
		catch (IllegalStateException ignored) {}
	}

	/**
	 * resumed controls whether a pending restore may run and whether a PiP exit counts as a
	 * dismissal in onPictureInPictureModeChanged.
	 */
	@Override public void onPause() { resumed = false; super.onPause(); }
	public boolean hasLiveSession() { return WinnerLiveService.current != null && WinnerLiveService.current.available(); }
	public void stopLiveSession() { runOnUiThread(() -> { if (WinnerLiveService.current != null) WinnerLiveService.current.end(); }); }
	public String getLiveGuestSession() { return WinnerLiveService.current == null ? "" : WinnerLiveService.current.guestCredential(); }
	public void checkLiveIdentity(String identity) {
		runOnUiThread(() -> { if (WinnerLiveService.current != null) WinnerLiveService.current.checkIdentity(identity); });
	}
	/**
	 * Returns 0 when no service exists, otherwise whatever the service's consumeRestore returns.
	 */
	public long consumeLiveRestore() { return WinnerLiveService.current == null ? 0 : WinnerLiveService.current.consumeRestore(); }

	@Override public void onResume() {
		super.onResume();
		resumed = true;
		livePipExiting = false;
		if (WinnerLiveService.current != null) WinnerLiveService.current.foreground(this);
		// The restore is also tried here because the PiP-exit callback can arrive before the
		// activity is resumed, which leaves the restore pending until this point.
		restoreLiveRoomAfterPip();
	}

	private void restoreLiveRoomAfterPip() {
		// Needs a pending restore, a resumed activity and state 0 (neither active nor entering).
		// The pending flag is cleared even when the screen is off or locked, so in that case the
		// restore is dropped, not deferred.
		if (!livePipRestorePending || !resumed || getLivePipState() != 0) return;
		livePipRestorePending = false;
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		if (pm.isInteractive() && !km.isKeyguardLocked() && hasLiveSession()) {
			WinnerLiveService.current.foreground(this);
			WinnerLiveService.current.requestRestore();
		}
	}

	public boolean isLivePipSupported() {
		return Build.VERSION.SDK_INT >= 26 && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
	}

	public int getLivePipState() {
		// State is 2 when active (by flag or by system report), 1 while an entry is in progress,
		// and 0 otherwise.
		return livePipActive || (Build.VERSION.SDK_INT >= 26 && isInPictureInPictureMode()) ? 2 : (livePipEntering ? 1 : 0);
	}

	public void setLivePipEligible(final boolean eligible, final double ratio) {
		runOnUiThread(() -> {
			livePipEligible = eligible && isLivePipSupported();
			// NaN, infinite and non-positive ratios are ignored and the previous value is kept.
			// Other ratios are clamped, so 3.0 becomes 2.39, and rounded up to thousandths, so the
			// lower bound stays at or above the system minimum of 1/2.39.
			if (Double.isFinite(ratio) && ratio > 0) livePipRatio = Math.max(1 / 2.39, Math.min(2.39, ratio));
			// Entering is cleared only when PiP is not already active, so an active window keeps
			// its state.
			if (!livePipEligible && !livePipActive) livePipEntering = false;
			if (isLivePipSupported()) updatePipParams();
		});
	}

	private void updatePipParams() {
		if (Build.VERSION.SDK_INT < 26) return;
		PictureInPictureParams.Builder params = new PictureInPictureParams.Builder()
			.setAspectRatio(new Rational((int) Math.ceil(livePipRatio * 1000), 1000));
		// Auto-enter stays on while a live session is available, even after the page has marked
		// itself ineligible.
		if (Build.VERSION.SDK_INT >= 31) params.setAutoEnterEnabled(livePipEligible || hasLiveSession());
		try { if (!isFinishing() && !isDestroyed()) setPictureInPictureParams(params.build()); }
		catch (IllegalStateException ignored) {}
	}

	@Override protected void onUserLeaveHint() {
		if ((livePipEligible || hasLiveSession()) && isLivePipSupported()) {
			livePipEntering = true;
			sendPipState("entering");
			// From API 31 the auto-enter params let the system enter PiP on its own, so only older
			// versions call enterPictureInPictureMode. A refusal or exception resets entering and
			// broadcasts failed, as does a stop that comes while PiP is still being entered.
			if (Build.VERSION.SDK_INT < 31) {
				try {
					updatePipParams();
					boolean entered = enterPictureInPictureMode(
						new PictureInPictureParams.Builder()
							.setAspectRatio(new Rational((int) Math.ceil(livePipRatio * 1000), 1000))
							.build()
					);
					if (!entered) { livePipEntering = false; sendPipState("failed"); }
				} catch (RuntimeException ignored) { livePipEntering = false; sendPipState("failed"); }
			}
		}
		super.onUserLeaveHint();
	}

	@Override public void onPictureInPictureModeChanged(boolean active, Configuration configuration) {
		super.onPictureInPictureModeChanged(active, configuration);
		livePipRestorePending = !active && livePipActive;
		livePipExiting = !active && livePipActive && !resumed;
		if (WinnerLiveService.current != null) WinnerLiveService.current.pictureInPicture(this, active);
		livePipActive = active;
		livePipEntering = false;
		restoreLiveRoomAfterPip();
		sendPipState(active ? "active" : "exited");
	}

	@Override protected void onStop() {
		super.onStop();
		livePipRestorePending = false;
		if (livePipEntering) { livePipEntering = false; sendPipState("failed"); }
		boolean userExiting = livePipActive || livePipExiting;
		livePipExiting = false;
		if (WinnerLiveService.current == null) return;
		WinnerLiveService.current.background();
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		// The session ends only when the stop follows a PiP window (still active or just exited)
		// and the device is interactive and unlocked. A stop caused by screen-off or lock only
		// moves the service to the background.
		if (userExiting && pm.isInteractive() && !km.isKeyguardLocked()) WinnerLiveService.current.end();
	}

	public void closeLivePip() {
		runOnUiThread(() -> {
			livePipEligible = false;
			if (isLivePipSupported()) updatePipParams();
		});
	}

	private void sendPipState(String state) {
		Intent broadcast = new Intent(ACTION_STATE);
		// setPackage restricts delivery to receivers inside this app.
		broadcast.setPackage(getPackageName());
		broadcast.putExtra("state", state);
		sendBroadcast(broadcast);
	}
}
