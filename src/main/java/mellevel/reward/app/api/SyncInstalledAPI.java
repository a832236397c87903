/*
 * While the request is being built, collects the package names of stored offers that the package
 * manager can find. It sends them joined by commas, and records the sync time when a parsed reply
 * arrives.
 */
package mellevel.reward.app.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import mellevel.reward.app.app.EndPoints;
import mellevel.reward.app.app.MyApplication;
import mellevel.reward.app.data.OfferDbHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the backend which offers' apps are installed, as comma-separated package names.
 */
public class SyncInstalledAPI extends BaseAPI {
    public SyncInstalledAPI(Context context) {
        super(EndPoints.SYNC_INSTALLED_API);
        List<String> installed = new ArrayList<>();
        for (String packageName : OfferDbHandler.getInstance(context).getOffersPackages()) {
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // so reaching the add means the package is present.
                context.getPackageManager().getPackageInfo(packageName, 0);
                installed.add(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        // For installed packages a and b the value is "a,b". The list keeps the order of
        // getOffersPackages.
        params.put("packages", TextUtils.join(",", installed));
    }

    @Override
    protected void onData(Object data) {
        // The last sync time is set here, when a reply is parsed, and not when the request is
        // built.
        MyApplication.getInstance().getPrefManager().setLastSyncTime();
    }
}
