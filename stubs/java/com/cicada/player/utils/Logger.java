/*
 * Stand-in for the Aliyun player SDK's Logger (com.cicada.player.utils): one shared instance that
 * logs nothing. Plain; reached only past the licence check.
 */
package com.cicada.player.utils;

import android.content.Context;

public final class Logger {
    private static final Logger INSTANCE = new Logger();

    private Logger() { }

    public static Logger getInstance(Context context) { return INSTANCE; }

    public void enableConsoleLog(boolean enabled) { }
}
