/*
 * Stand-in for the Aliyun live pusher SDK's AlivcLiveBase: takes the console switch, log level and
 * listener it is given and ignores them; registering does nothing. Plain; reached only past the licence check.
 */
package com.alivc.live.pusher;

public final class AlivcLiveBase {
    /** Listener for SDK-wide notices; the stand-in never calls it. */
    public interface Listener { void onLicenceCheck(int result, String message); }

    private AlivcLiveBase() { }

    public static void setConsoleEnabled(boolean enabled) { }
    public static void setLogLevel(AlivcLivePushLogLevel level) { }
    public static void setListener(Listener value) { }
    public static void registerSDK() { }
}
