/*
 * Stand-in for Fabric (stubs/, see README): the crash-reporting service is not served here.
 * It takes the kits it is started with and starts none of them.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    /**
     * Returns nothing and takes any objects, whereas the library's with takes kits and returns the
     * Fabric instance.
     */
    public static void with(Context context, Object... kits) {
    }
}
