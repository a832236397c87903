/*
 * Shows a long toast from any thread by posting it to a Handler on the main looper; failures while
 * showing it are logged rather than thrown.
 */
package mellevel.reward.app.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

public class ToastNotifyUtil {

    /**
     * Static and tied to the main looper, so every call shows its toast on the UI thread.
     */
    private static final Handler toastHandler = new Handler(Looper.getMainLooper());

    private ToastNotifyUtil() {
    }

    public static void notifyToastUI(Context context, String message) {
        toastHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Log.e(ToastNotifyUtil.class.getSimpleName(), e.getMessage());
                }
            }
        });
    }

}
