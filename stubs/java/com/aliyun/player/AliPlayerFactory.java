/*
 * Stand-in for the Aliyun player SDK's AliPlayerFactory: creates a plain AliPlayer and reports a
 * fixed version string. Plain; reached only past the licence check.
 */
package com.aliyun.player;

import android.content.Context;

public final class AliPlayerFactory {
    private AliPlayerFactory() { }

    public static AliPlayer createAliPlayer(Context context) { return new AliPlayer(); }

    public static String getSdkVersion() { return "stand-in"; }
}
