/*
 * Tracks one playback session's tier, RTS or SD, and decides what the player should do when
 * playback fails. The caller reports events through started, frame, reconnect and suspend, samples
 * tick periodically, and acts on the returned action string, where empty means nothing to do. Once
 * an action is returned, pending blocks further actions and manual selection until the caller
 * calls started or unavailable. Watch, stall and switch durations are accumulated as session
 * statistics next to the decision state.
 */
package uts.sdk.modules.winnerLivePlayer;

import java.util.HashMap;
import java.util.Map;

class WinnerLiveAbrPolicy {
	// RTS>SD 阶梯常量和基础状态供可用档位变化的子类复用。
	static final String RTS = "rts";
	static final String SD = "sd_flv";

	/**
	 * tier is the tier last confirmed by a frame and target the one started but not yet framed;
	 * choice is the user's selection of auto, RTS or SD.
	 */
	String tier = RTS, target = "", choice = "auto", reason = "initial";
	int attempts, retries, lockedRetries, shortStalls, stallCount;
	long cooldown, sdkUntil, firstFrameMs, watchMs, stallMs, switchMs, started, windowStart, stableSince, shortStallMs;
	long switchCount, fallbackCount;
	boolean suggested, exhausted, manualNotify, suggest, pending, framed, switching;
	final Map<String, Long> cooling = new HashMap<>();
	// 切源开始时间在任意进度边界累计，重叠切换只增加一个唯一挂钟窗口。
	private long switchStarted = -1;
	private long sampled; // 最近一次应用输出进度时间戳

	WinnerLiveAbrPolicy(long now) {
		windowStart = sampled = lastFrame = started = now;
	}

	String playingTier() { return target.isEmpty() ? tier : target; }

	boolean cooling(String value, long now) { return cooling.containsKey(value) && cooling.get(value) > now; }

	/**
	 * Refused while a switch is pending or in flight, after the policy stopped, for unknown
	 * values, or for a tier still cooling; success only records the choice and flags a
	 * notification, and the caller performs the switch.
	 */
	boolean select(String value, long now) {
		if (!(target.isEmpty() && !pending && !exhausted)
				|| !("auto".equals(value) || RTS.equals(value) || SD.equals(value)) || cooling(value, now)) {
			return false;
		}
		choice = value; reason = "manual"; manualNotify = true;
		return true;
	}

	// 记录中断开始时间；已有未结束的切换时沿用原起点。
	void interrupted(long at) { if (switchStarted < 0) switchStarted = at; }

	// 结束未完成的切换计时，并把已过去的时长计入切换耗时。
	void finishInterruption(long at) { if (switchStarted >= 0) { switchMs += Math.max(0, at - switchStarted); switchStarted = -1; } }

	void started(String value, long now) {
		// 当前档位续期不是体验切换；目标变化只打开唯一窗口，不累加旧窗口长度。
		boolean same = value.equals(tier);
		if (!same && switchStarted < 0) switchStarted = now;
		switching = switchStarted >= 0; target = value; pending = framed = false;
		windowStart = sampled = lastFrame = started = now; shortStallMs = stableSince = sdkUntil = 0; shortStalls = 0;
		if (!same) switchCount++;
	}

	void frame(long now) {
		if (!framed) {
			// The first frame after started closes an open switch window into switchMs; without an
			// open window it records time to first frame, once per session.
			if (switchStarted >= 0) { switchMs += now - switchStarted; switchStarted = -1; }
			else if (firstFrameMs == 0) firstFrameMs = now - started;
			stableSince = now;
		} else {
			// 渲染长间隔计为一次短卡，并结束当前稳定窗口。
			long gap = now - lastFrame;
			// Example: a 2500 ms gap adds 1500 ms to shortStallMs; gaps are ignored while an
			// action is pending or an SDK reconnect is running.
			if (!pending && gap >= 2000 && sdkUntil == 0) {
				if (now - windowStart > 30000) { windowStart = now; shortStalls = 0; shortStallMs = 0; }
				shortStalls++; stallCount++; shortStallMs += gap - 1000; stableSince = now;
			}
		}
		if (!target.isEmpty()) tier = target; target = ""; framed = true; switching = false; lastFrame = now; sdkUntil = 0;
	}

	// 针对无输出、回调错误和进程挂起等不确定时段，重置卡顿窗口但保留真实统计。
	void suspend(long now) {
		// Moving the switch start forward by the unsampled time keeps the suspended period out of
		// switchMs.
		if (switchStarted >= 0) switchStarted += Math.max(0, now - sampled);
		sampled = lastFrame = started = now; sdkUntil = 0; shortStalls = 0; shortStallMs = 0; stableSince = windowStart = now;
	}

	void reconnect(long now) { if (sdkUntil == 0) sdkUntil = now + 15000; shortStalls = 0; shortStallMs = 0; }

	long lastFrame;

	// 周期采样：累计观看与卡顿时长，并在超时或反复卡顿时触发失败处理。
	String tick(long now, boolean active, boolean online, boolean canDowngrade) {
		if (!active || !online) { suspend(now); return ""; }
		if (pending || exhausted) { sampled = now; return ""; }
		// Each sample counts at most 2 seconds, so a long gap between ticks does not inflate watch
		// or stall time.
		long elapsed = Math.max(0, Math.min(2000, now - sampled));
		sampled = now;
		if (framed && !switching) {
			watchMs += elapsed;
			if (now - lastFrame >= 2000) stallMs += elapsed;
			if (now - lastFrame < 2000 && stableSince > 0 && now - stableSince >= 30000) { retries = lockedRetries = 0; }
		}
		if (sdkUntil > 0) {
			if (now < sdkUntil) return "";
			sdkUntil = 0; reason = "sdk_reconnect_timeout"; return failed(now, canDowngrade);
		}
		// Checks run in order, so only the first matching timeout sets reason: 10 s for a switch,
		// 12 s for a first frame, 10 s without frames.
		if (switching && now - started >= 10000) { reason = "target_timeout"; return failed(now, canDowngrade); }
		if (!framed && now - started >= 12000) { reason = "first_frame_timeout"; return failed(now, canDowngrade); }
		if (framed && now - lastFrame >= 10000) { reason = "no_frames"; return failed(now, canDowngrade); }
		if (now - windowStart > 30000) { windowStart = now; shortStalls = 0; shortStallMs = 0; }
		if (RTS.equals(tier) && shortStalls >= 2 && shortStallMs >= 3000) {
			reason = "repeated_stalls"; return failed(now, canDowngrade);
		}
		return "";
	}

	/**
	 * canDowngrade tells whether the sd_flv tier can be played. Every non-empty action except
	 * suggest and stop sets pending, so at most one action is outstanding.
	 */
	String failed(long now, boolean canDowngrade) {
		if (pending || exhausted) return "";
		String failed = playingTier();
		if (RTS.equals(choice)) {
			if (canDowngrade && !suggested) { suggested = true; suggest = true; }
			if ("repeated_stalls".equals(reason)) { shortStalls = 0; shortStallMs = 0; return "suggest"; }
		}
		if (SD.equals(choice)) {
			if ("repeated_stalls".equals(reason)) return "";
			if (framed && lockedRetries < 2) { lockedRetries++; pending = true; return "retry_tier"; }
			cooling.put(failed, cooldown = now + 60000); fallbackCount++; choice = RTS; reason = "manual_failed";
			manualNotify = true; pending = true; return "abandon";
		}
		switching = false;
		// Auto mode steps down from RTS at most three times, only while sd_flv can be played and once
		// the cooldown from an SD failure or unavailable has expired.
		if ("auto".equals(choice) && RTS.equals(failed) && canDowngrade && attempts < 3 && now >= cooldown) {
			attempts++; pending = true; return "down";
		}
		if (SD.equals(failed)) { cooling.put(failed, cooldown = now + 60000); fallbackCount++; }
		if (retries >= 5) {
			if (switchStarted >= 0) { switchMs += Math.max(0, now - switchStarted); switchStarted = -1; }
			target = ""; exhausted = true; return "stop";
		}
		retries++; pending = true; return "recover";
	}

	/**
	 * Maps retries to a backoff: 1 gives 2000 ms, 3 gives 10000 ms, 5 or more stays at 30000 ms,
	 * and 0 also gives 2000 ms.
	 */
	long recoveryDelay() {
		return new long[] { 2000, 5000, 10000, 20000, 30000 }[Math.max(0, Math.min(4, retries - 1))];
	}

	void unavailable(long now) { cooldown = now + 60000; pending = false; }
}
