/*
 * Stand-in for the Aliyun player SDK's AliPlayerGlobalSettings: accepts a global option and does
 * nothing with it. Plain; reached only past the licence check.
 */
package com.aliyun.player;

public final class AliPlayerGlobalSettings {
    private AliPlayerGlobalSettings() { }

    public static void setOption(int key, int value) { }
}
