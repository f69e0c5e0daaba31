/*
 * Extends the ABR policy to quality tiers listed in available, treating earlier entries as higher
 * quality. Besides stepping down on failure, it upgrades one step after three minutes of stable
 * auto playback, watches the upgraded tier for 30 s, and returns to the previous tier if it fails
 * then. The chosen tier is handed back in next alongside the action string, and successes records
 * tiers that produced frames, most recent last, for fallback.
 */
package uts.sdk.modules.winnerLivePlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

final class WinnerLiveRtsQualityPolicy extends WinnerLiveAbrPolicy {
	static final String ORIGINAL = "sub_original";

	String[] available = { ORIGINAL };
	String next = ORIGINAL, upgradeFrom = "";
	long observeUntil;
	int upgrades;
	boolean huaweiCompatibleRetry;
	boolean allowUp = true;
	final Map<String, Long> upgradeCooling = new HashMap<>();
	final ArrayList<String> successes = new ArrayList<>();

	WinnerLiveRtsQualityPolicy(long now) { super(now); tier = ORIGINAL; }

	boolean has(String value) {
		for (String item : available) if (item.equals(value)) return true;
		return false;
	}

	/**
	 * Walks the fixed order ORIGINAL, sub_hd, sub_sd and returns the first available, non-cooling
	 * tier after origin; from ORIGINAL with sub_hd cooling it yields sub_sd, and from sub_sd it
	 * yields empty.
	 */
	String lower(String origin, long now) {
		boolean after = false;
		for (String value : new String[] { ORIGINAL, "sub_hd", "sub_sd" }) {
			if (after && has(value) && !cooling(value, now)) return value;
			after |= value.equals(origin);
		}
		return "";
	}

	// 优先回到最近曾成功播放的档位，其次从可用列表末尾开始选未冷却的档位。
	String fallback(String origin, long now) {
		for (int i = successes.size() - 1; i >= 0; i--) {
			String value = successes.get(i);
			if (!value.equals(origin) && has(value) && !cooling(value, now)) return value;
		}
		for (int i = available.length - 1; i >= 0; i--) {
			if (!available[i].equals(origin) && !cooling(available[i], now)) return available[i];
		}
		return "";
	}

	@Override
	boolean select(String value, long now) {
		if (pending || exhausted || !target.isEmpty()
				|| !("auto".equals(value) || has(value)) || cooling(value, now)) return false;
		// Unlike the base class, any available tier is selectable; the stability timer restarts so
		// an upgrade needs a full window under the new choice.
		choice = value; reason = "manual"; manualNotify = true; lockedRetries = 0;
		upgradeFrom = ""; observeUntil = 0; stableSince = now;
		return true;
	}

	@Override
	void frame(long now) {
		boolean first = !framed;
		super.frame(now);
		if (first) {
			// Moving the tier to the end keeps successes free of duplicates and ordered by latest
			// success, which fallback scans from the end.
			successes.remove(tier); successes.add(tier);
			if (!upgradeFrom.isEmpty()) observeUntil = now + 30000;
		}
	}

	@Override
	String tick(long now, boolean active, boolean online, boolean canDowngrade) {
		// With upgrades disabled the stability timer is held at now, so the 180-second upgrade
		// condition is never met.
		if (!allowUp) stableSince = now;
		String action = super.tick(now, active, online, canDowngrade);
		if (!action.isEmpty() || !active || !online || pending || exhausted || !framed) return action;
		// Repeated stalls fail any tier here, not just RTS as in the base check.
		if (shortStalls >= 2 && shortStallMs >= 3000) {
			reason = "repeated_stalls";
			return failed(now, canDowngrade);
		}
		// 升档观察期结束后清除升档来源，允许再次升档。
		if (observeUntil > 0 && now >= observeUntil) { observeUntil = 0; upgradeFrom = ""; }
		if (!allowUp || !("auto".equals(choice) && target.isEmpty() && upgrades < 3
				&& upgradeFrom.isEmpty() && now - lastFrame < 2000
				&& now - stableSince >= 180000 && sdkUntil <= 0)) return "";
		String higher = "";
		// The candidate is the entry just before the current tier; when tier is first in available
		// there is none.
		for (String value : available) { if (value.equals(tier)) break; higher = value; }
		if (higher.isEmpty() || cooling(higher, now)
				|| upgradeCooling.containsKey(higher) && upgradeCooling.get(higher) > now) return "";
		upgrades++; upgradeFrom = tier; next = higher; reason = "auto_up"; pending = true;
		return "quality";
	}

	@Override
	String failed(long now, boolean canDowngrade) {
		if (pending || exhausted) return "";
		String failed = playingTier();
		// A one-shot compatibility retry of the same tier is spent before any other handling, only
		// for timeout failures and while retries remain.
		if (huaweiCompatibleRetry && retries < 5 && (
				"first_frame_timeout".equals(reason)
						|| "target_timeout".equals(reason) || "no_frames".equals(reason))) {
			huaweiCompatibleRetry = false; retries++; next = failed; pending = true;
			return "compat";
		}
		boolean stalls = "repeated_stalls".equals(reason);
		if (!upgradeFrom.isEmpty()) {
			// A failure during upgrade observation bars that tier from upgrades for 5 minutes and
			// from selection for 60 s, then returns to the source tier if it is usable.
			upgradeCooling.put(failed, now + 300000); cooling.put(failed, now + 60000);
			next = has(upgradeFrom) && !cooling(upgradeFrom, now) ? upgradeFrom : fallback(failed, now);
			upgradeFrom = ""; observeUntil = 0; reason = "upgrade_failed"; fallbackCount++;
		} else if (!"auto".equals(choice)) {
			if (stalls) {
				shortStalls = 0; shortStallMs = 0;
				if (!suggested && !lower(failed, now).isEmpty()) {
					suggested = true; suggest = true; return "suggest";
				}
				return "";
			}
			// 手动档位曾成功播放时先重试同一档位，至多两次。
			if (successes.contains(failed) && (target.isEmpty() || failed.equals(tier) && lockedRetries > 0)
					&& lockedRetries < 2) {
				lockedRetries++; next = failed; pending = true;
				return "retry_tier";
			}
			cooling.put(failed, now + 60000);
			next = fallback(failed, now);
			if (!next.isEmpty()) choice = next;
			reason = "manual_failed"; manualNotify = true; fallbackCount++;
		} else {
			// 从未出帧的新档位先冷却，避免立即重选。
			if (!framed && !failed.equals(tier)) cooling.put(failed, now + 60000);
			next = lower(failed, now);
			if (next.isEmpty()) {
				if (!framed && !failed.equals(tier) && (next = fallback(failed, now)).isEmpty()) return stop(now);
				if (next.isEmpty()) next = failed;
				// Retries are counted before the check, so the sixth recovery request stops
				// playback.
				if (++retries > 5) return stop(now);
				pending = true; return "recover";
			}
			attempts++;
		}
		if (next.isEmpty()) return stop(now);
		pending = true; return "quality";
	}

	private String stop(long now) {
		// Closes any open switch window and clears pending, leaving exhausted to block further
		// actions.
		finishInterruption(now); exhausted = true; target = ""; pending = false;
		return "stop";
	}
}
