/*
 * Stand-in for Crashlytics (stubs/, see README): the crash-reporting service is not served here,
 * so a logged exception is written to the log.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logged exception", throwable);
    }
}
