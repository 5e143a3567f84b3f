// Stand-in for the Crashlytics SDK's Crashlytics: writes log lines to logcat instead of crash reports; not the real library.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private Crashlytics() {
    }

    public static void log(String msg) {
        Log.i("Crashlytics", msg);
    }
}
