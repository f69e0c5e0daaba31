/*
 * Stand-in for the uni-app runtime's UTSAndroid: getAppContext gives the application's context
 * while the app's entry activity (io.dcloud.PandoraEntryActivity) runs, and null before.
 */
package io.dcloud.uts;

import android.content.Context;

public final class UTSAndroid {
    private static Context appContext;

    private UTSAndroid() {}

    public static Context getAppContext() { return appContext; }

    /** The runtime's part: the entry activity records the context on create and clears it on destroy. */
    public static void setAppContext(Context context) { appContext = context; }
}
