/*
 * Stand-in for the Aliyun live pusher SDK's AlivcLiveBase: keeps the console switch, log level and
 * listener it is given; registering does nothing. Plain; reached only past the licence check.
 */
package com.alivc.live.pusher;

public final class AlivcLiveBase {
    /** Listener for SDK-wide notices; the stand-in never calls it. */
    public interface Listener { void onLicenceCheck(int result, String message); }

    private static boolean consoleEnabled;
    private static AlivcLivePushLogLevel logLevel;
    private static Listener listener;

    private AlivcLiveBase() { }

    public static void setConsoleEnabled(boolean enabled) { consoleEnabled = enabled; }
    public static void setLogLevel(AlivcLivePushLogLevel level) { logLevel = level; }
    public static void setListener(Listener value) { listener = value; }
    public static void registerSDK() { }
}
