/*
 * A single SyncAdapter is made on the first onCreate and kept in a static field. It serves every
 * instance of this service.
 */
package mellevel.reward.app.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands SyncAdapter's binder to the system's sync manager.
 */
public class SyncService extends Service {
    private static final Object lock = new Object();
    private static SyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        // The lock makes concurrent onCreate calls build at most one adapter.
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This relies on onCreate having run, which the service lifecycle ensures before onBind.
        return syncAdapter.getSyncAdapterBinder();
    }
}
