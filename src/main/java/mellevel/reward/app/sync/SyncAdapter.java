/*
 * Runs the installed-apps sync whenever the Android sync framework triggers this adapter: each
 * sync builds a new SyncInstalledAPI, registers the adapter as its listener and starts the call.
 * Results come back through the ApiListener callbacks. Only success is acted on, by passing it to
 * a static listener that all adapter instances share.
 */
package mellevel.reward.app.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import com.android.volley.VolleyError;

import mellevel.reward.app.api.BaseAPI;
import mellevel.reward.app.api.SyncInstalledAPI;

/**
 * Runs one SyncInstalledAPI call per sync; the sync listener hears of it once the call succeeds.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter implements BaseAPI.ApiListener {

    private final static String TAG = SyncAdapter.class.getSimpleName();
    /**
     * Static, so one listener set from anywhere serves every adapter instance; while it is null,
     * completions go unreported.
     */
    public static SyncListener syncListener;

    SyncInstalledAPI syncInstalledApi;

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }


    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        syncInstalledApi = new SyncInstalledAPI(getContext());
        // The listener is set before call() so the success callback reaches this adapter.
        syncInstalledApi.setApiListener(this);
        syncInstalledApi.call();
    }

    @Override
    public void onSuccessful() {
        if (syncListener != null) {
            syncListener.onSyncCompleted();
        }
    }

    @Override
    public void onError(String message) {
    }

    @Override
    public void onVolleyError(VolleyError error) {
    }

    @Override
    public void onParsedData(Object object) {
    }


    public interface SyncListener {
        public void onSyncCompleted();
    }

}
