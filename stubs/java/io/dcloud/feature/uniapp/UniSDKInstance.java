/*
 * Stand-in for the uni-app runtime's page instance: the Android context that a page runs in and
 * the page's script side, which receives each event that a component emits.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {
    /** The page's script side. */
    public interface Page { void onEvent(String name, Object detail); }

    private final Context context;
    private final Page page;

    public UniSDKInstance(Context context, Page page) {
        this.context = context;
        this.page = page;
    }

    public Context getContext() { return context; }

    public void fireEvent(String name, Object detail) { page.onEvent(name, detail); }
}
