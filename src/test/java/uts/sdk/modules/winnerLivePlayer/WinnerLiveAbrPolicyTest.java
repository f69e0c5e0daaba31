/*
 * Unit tests for the two playback policies, WinnerLiveAbrPolicy with its two tiers "rts" and
 * "sd_flv" and WinnerLiveRtsQualityPolicy with three sub tiers. Time is always passed in as
 * milliseconds, so each case is a scripted sequence of started, frame, select, tick and failed
 * calls. failed and tick return an action string such as "down", "recover", "stop", "retry_tier",
 * "abandon", "suggest", "quality" or "compat", or "" for no action. The fields reason, choice,
 * next, retries, pending, exhausted and suggest are read directly to check the decision.
 */
package uts.sdk.modules.winnerLivePlayer;

import static org.junit.Assert.*;

import org.junit.Test;

/** Both policies, driven as the service drives them: started, frame, tick, failed. */
public class WinnerLiveAbrPolicyTest {
    /**
     * The quality policy's tier names, listed highest first as quality() installs them.
     */
    static final String O = "sub_original", HD = "sub_hd", SD = "sub_sd";

    /** The policy with tier started and framed at time at. */
    static <T extends WinnerLiveAbrPolicy> T playing(T p, String tier, long at) { p.started(tier, at); p.frame(at); return p; }

    /**
     * Every tick in these tests passes true for all three flags.
     */
    static String tick(WinnerLiveAbrPolicy p, long at) { return p.tick(at, true, true, true); }

    /** Frames and ticks once a second from..to; the first action, or "". */
    static String steady(WinnerLiveAbrPolicy p, long from, long to) {
        // Stops at the first non-empty action, so frames after it are not fed to the policy.
        for (long t = from; t <= to; t += 1000) { p.frame(t); String a = tick(p, t); if (!a.isEmpty()) return a; }
        return "";
    }

    /** Two short stalls (gaps of 2.5 s) after at, and a tick. */
    static String stalls(WinnerLiveAbrPolicy p, long at) { p.frame(at + 2500); p.frame(at + 5000); return tick(p, at + 5000); }

    /**
     * The available tiers are set directly, highest quality first; lower and fallback results
     * below depend on this order.
     */
    static WinnerLiveRtsQualityPolicy quality() {
        WinnerLiveRtsQualityPolicy q = new WinnerLiveRtsQualityPolicy(0);
        q.available = new String[] { O, HD, SD };
        return q;
    }

    /**
     * Manual selection of the SD tier: it is refused before rts has framed and for an unknown tier
     * name, and a failed SD choice sends playback back to rts and cools SD for 60 s.
     */
    @Test public void twoTierSelectionRefusedWhilePendingOrCooling() {
        WinnerLiveAbrPolicy p = new WinnerLiveAbrPolicy(0);
        p.started("rts", 0); assertFalse(p.select("sd_flv", 0)); // rts not framed yet
        p.frame(0); assertFalse(p.select("hd", 0));
        assertTrue(p.select("sd_flv", 0));
        p.started("sd_flv", 0);
        // The failure at 1000 cools sd_flv until 61000, which the selections at 60999 and 61000
        // confirm.
        assertEquals("abandon rts manual_failed", p.failed(1000, true) + " " + p.choice + " " + p.reason); // cooled 60 s
        assertFalse(p.select("auto", 1000)); // pending
        // While the fallback is pending, a second failure produces no action.
        assertEquals("", p.failed(1000, true));
        playing(p, "rts", 2000);
        assertFalse(p.select("sd_flv", 60999));
        assertTrue(p.select("sd_flv", 61000));
        // An SD that played is retried twice before it is abandoned.
        for (int i = 0; i < 2; i++) { playing(p, "sd_flv", 61000); assertEquals("retry_tier", p.failed(62000, true)); }
        // The third failure of an SD tier that did play abandons it.
        playing(p, "sd_flv", 63000); assertEquals("abandon", p.failed(64000, true));
    }

    /**
     * The first argument of failed tells whether an SD step-down is possible; with it, rts
     * failures step down three times and then recover.
     */
    @Test public void twoTierStepsDownThriceAndNotWhileSdCools() {
        WinnerLiveAbrPolicy p = playing(new WinnerLiveAbrPolicy(0), "rts", 0);
        assertEquals("recover", p.failed(0, false)); // no SD to step down to
        for (int i = 0; i < 3; i++) { p.started("rts", 0); assertEquals("down", p.failed(0, true)); }
        p.started("rts", 0); assertEquals("recover", p.failed(0, true));
        p = playing(new WinnerLiveAbrPolicy(0), "rts", 0);
        // Failing on sd_flv at 1000 cools it until 61000, so an rts failure at 60999 recovers
        // instead of stepping down, and one at 61000 steps down again.
        p.failed(0, true); p.started("sd_flv", 0);
        assertEquals("recover", p.failed(1000, true));
        assertTrue(p.cooling("sd_flv", 60999));
        p.started("rts", 3000); assertEquals("recover", p.failed(60999, true));
        p.started("rts", 61000); assertEquals("down", p.failed(61000, true));
    }

    @Test public void twoTierRecoveriesBackOffAndStop() {
        WinnerLiveAbrPolicy p = playing(new WinnerLiveAbrPolicy(0), "rts", 0);
        // Each recovery waits longer than the last: 2, 5, 10, 20 and 30 s; a sixth failure gives
        // up with "stop".
        for (long delay : new long[] { 2000, 5000, 10000, 20000, 30000 }) {
            assertEquals("recover", p.failed(0, false));
            assertEquals(delay, p.recoveryDelay());
            p.started("rts", 0);
        }
        assertEquals("stop", p.failed(0, false));
        assertTrue(p.exhausted && !p.pending);
        assertFalse(p.select("auto", 0));
        // Once exhausted, failures and ticks produce no action.
        assertEquals("", p.failed(0, true) + tick(p, 20000));
        // Thirty seconds of steady frames clear the retries.
        p = playing(new WinnerLiveAbrPolicy(0), "rts", 0);
        // Steady frames from 1000 to 31000, thirty seconds after the recovery, reset the retry
        // count to zero.
        p.failed(0, false); p.started("rts", 0); steady(p, 1000, 31000);
        assertEquals(0, p.retries);
    }

    @Test public void twoTierTimeoutsAndStalls() {
        WinnerLiveAbrPolicy p = new WinnerLiveAbrPolicy(0);
        p.started("rts", 0);
        // A first frame must arrive within 12 s of start; 11999 still waits and 12000 times out.
        assertEquals("", tick(p, 11999));
        assertEquals("down first_frame_timeout", tick(p, 12000) + " " + p.reason);
        // The SD target started at 12000 gets only 10 s, so it times out at 22000 and playback
        // recovers.
        p.started("sd_flv", 12000); assertEquals("recover target_timeout", tick(p, 22000) + " " + p.reason);
        p = playing(new WinnerLiveAbrPolicy(0), "rts", 0);
        assertEquals("down repeated_stalls", stalls(p, 0) + " " + p.reason);
        p = playing(new WinnerLiveAbrPolicy(0), "rts", 0);
        // With rts chosen by hand, repeated stalls only suggest a change and leave nothing
        // pending.
        p.select("rts", 0);
        assertEquals("suggest", stalls(p, 0));
        assertTrue(p.suggest && !p.pending);
        // suggest is cleared by hand, yet a second pair of stalls does not raise it again.
        p.suggest = false; stalls(p, 5000);
        assertFalse(p.suggest || p.pending);
    }

    @Test public void qualityLowerAndFallback() {
        WinnerLiveRtsQualityPolicy q = quality();
        // fallback prefers the latest tier that played and, when none has played, the lowest tier;
        // lower skips cooling tiers and returns "" below the lowest.
        assertEquals(SD, q.fallback(O, 0)); // nothing played yet: the lowest
        assertEquals(HD, q.lower(O, 0));
        q.cooling.put(HD, 60000L);
        assertEquals(SD, q.lower(O, 0));
        assertEquals("", q.lower(SD, 0));
        q = playing(playing(quality(), O, 0), SD, 0);
        assertEquals(SD, q.fallback(HD, 0)); // the latest tier that played
        // The tier being left is never its own fallback, so from SD the fallback is the tier that
        // played before it.
        assertEquals(O, q.fallback(SD, 0));
        q.cooling.put(O, 60000L);
        assertEquals(HD, q.fallback(SD, 0));
        q.cooling.put(HD, 60000L);
        // With every other tier cooling, no fallback remains.
        assertEquals("", q.fallback(SD, 0));
    }

    @Test public void qualityAutoStepsDownRecoversAndStops() {
        WinnerLiveRtsQualityPolicy q = playing(quality(), O, 0);
        // In automatic mode a failure steps down one tier and names it in next.
        assertEquals("quality " + HD, q.failed(0, false) + " " + q.next);
        q.started(HD, 0);
        // A tier that failed without ever framing is cooled for 60 s, so sub_hd is still cooling
        // at 59999.
        assertEquals("quality " + SD, q.failed(0, false) + " " + q.next); // sub_hd never framed: cooled
        assertTrue(q.cooling(HD, 59999));
        q.started(SD, 0);
        assertEquals("recover " + O, q.failed(0, false) + " " + q.next); // nothing lower: what played
        // Recoveries continue through the fifth failure in a row; the sixth returns "stop" and
        // leaves the policy exhausted.
        for (int i = 2; i <= 5; i++) { q.started(O, 0); assertEquals("recover", q.failed(0, false)); }
        q.started(O, 0); assertEquals("stop", q.failed(0, false));
        assertTrue(q.exhausted && !q.pending);
        q = quality(); // a new tier fails with nothing else usable
        // A newly started tier that fails with every other tier cooling stops at once.
        q.cooling.put(O, 60000L); q.cooling.put(HD, 60000L); q.started(SD, 0);
        assertEquals("stop", q.failed(0, false));
    }

    @Test public void qualityUpgradeAndItsWatch() {
        WinnerLiveRtsQualityPolicy q = playing(quality(), HD, 0);
        // An upgrade is offered only after 180 s of steady frames, at 180000 and not at 179000.
        assertEquals("", steady(q, 1000, 179000));
        assertEquals("quality " + O, steady(q, 180000, 180000) + " " + q.next);
        playing(q, O, 181000);
        // The upgraded tier is watched for 30 s; 10 s without frames inside that watch steps back
        // down with reason upgrade_failed and cools sub_original for 60 s, until 251000.
        assertEquals("quality " + HD + " upgrade_failed", tick(q, 191000) + " " + q.next + " " + q.reason); // within the 30 s watch
        assertTrue(q.cooling(O, 250999));
        playing(q, HD, 192000);
        // After the failed upgrade at 191000, sub_original is not offered again for five minutes,
        // until 491000.
        assertEquals("", steady(q, 193000, 490999)); // sub_original barred from upgrades for 5 min
        assertEquals("quality", steady(q, 491000, 491000));
        playing(q, O, 491000);
        assertEquals("", steady(q, 492000, 521000)); // watched 30 s, then kept
        // A failure after the 30 s watch still steps down but does not cool sub_original.
        assertEquals("quality", q.failed(521000, false));
        assertFalse(q.cooling(O, 521000));
        q = playing(quality(), HD, 0); // never for a tier chosen by hand
        // A tier selected by hand is never upgraded, even after 200 s of steady frames.
        assertTrue(q.select(HD, 0));
        assertEquals("", steady(q, 1000, 200000));
    }

    @Test public void qualityManualTierSuggestsRetriesAndFallsBack() {
        WinnerLiveRtsQualityPolicy q = playing(quality(), O, 0);
        assertTrue(q.select(HD, 0));
        playing(q, HD, 0);
        // A manually chosen tier that stalls only suggests a change, and only once.
        assertEquals("suggest", stalls(q, 0));
        assertEquals("", stalls(q, 5000)); // once
        // The last stall frame is at 10000, so the tick at 20000 marks 10 s without frames and
        // retries the tier.
        assertEquals("retry_tier", tick(q, 20000)); // 10 s without frames
        q.started(HD, 20000);
        assertEquals("retry_tier", q.failed(20000, false));
        q.started(HD, 20000);
        // After two retries the manual tier is given up: playback falls back to the tier that
        // played before, which also becomes the choice, with reason manual_failed.
        assertEquals("quality " + O + " " + O + " manual_failed", q.failed(20000, false) + " " + q.next + " " + q.choice + " " + q.reason);
        q.started(O, 20000);
        assertEquals("quality " + SD, q.failed(20000, false) + " " + q.choice);
        q.started(SD, 20000); // never played, nothing left
        // The SD tier never played and nothing else is usable, so its failure stops playback.
        assertEquals("stop", q.failed(20000, false));
    }

    @Test public void qualityCompatibilityRetryOnce() {
        WinnerLiveRtsQualityPolicy q = quality();
        // With the compatibility-retry flag set, only a first-frame timeout triggers the retry,
        // not an ordinary failure.
        q.huaweiCompatibleRetry = true; q.started(O, 0);
        assertEquals("quality", q.failed(0, false)); // not a timeout
        // The first timeout of sub_hd at 10000 retries the same tier once in compatibility mode;
        // the second, at 20000, steps down to SD.
        q.started(HD, 0); assertEquals("compat " + HD + " 1", tick(q, 10000) + " " + q.next + " " + q.retries);
        q.started(HD, 10000); assertEquals("quality " + SD, tick(q, 20000) + " " + q.next);
    }
}
