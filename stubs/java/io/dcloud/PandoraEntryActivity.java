/*
 * Stand-in for the uni-app runtime's entry activity, which hosts the app's pages. It does the
 * runtime's part of starting the app: it makes the application's context available through
 * UTSAndroid.getAppContext while it runs.
 */
package io.dcloud;

import android.app.Activity;
import android.os.Bundle;

import io.dcloud.uts.UTSAndroid;

public class PandoraEntryActivity extends Activity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UTSAndroid.setAppContext(getApplicationContext());
    }

    @Override protected void onDestroy() {
        UTSAndroid.setAppContext(null);
        super.onDestroy();
    }
}
