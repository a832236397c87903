/*
 * Schedules syncs of the app's account for the authority named in resources: setSyncSettings turns
 * on automatic sync, and syncNow asks for an immediate run.
 */
package mellevel.reward.app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import mellevel.reward.app.R;
import mellevel.reward.app.app.MyApplication;

public class SyncUtil {
    private String TAG = SyncUtil.class.getSimpleName();
    private Context context;

    public SyncUtil(Context context)
    {
        this.context = context;
    }

    public void setSyncSettings() {
        String AUTHORITY = context.getString(R.string.authority);
        ContentResolver.setSyncAutomatically(MyApplication.getInstance().getAccountUtil().getAccount(), AUTHORITY, true);
    }

    public void syncNow() {
        Bundle settingsBundle = new Bundle();
        // Manual syncs ignore the auto-sync setting and backoff, and expedited puts the request at
        // the front of the queue.
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

        ContentResolver.requestSync(MyApplication.getInstance().getAccountUtil().getAccount(),
                MyApplication.getInstance().getResources().getString(R.string.authority), settingsBundle);
    }

}
