/*
 * Stand-in for the Crashlytics NDK kit (stubs/, see README): the crash-reporting service is not
 * served here.
 */
package com.crashlytics.android.ndk;

public class CrashlyticsNdk {
}
