/*
 * Tracks which app the user has open by testing for usage-access permission, prompting for it,
 * reading the foreground package, and starting or stopping AppUsageService.
 * startTrackingAndLaunchApp ties these together: without permission on Lollipop and up it only
 * shows the settings prompt; otherwise it restarts tracking and then opens the offer's app.
 * Tracking state lives in the service's static timer, which stopTracking cancels before stopping
 * the service.
 */
package mellevel.reward.app.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;

import mellevel.reward.app.app.MyApplication;
import mellevel.reward.app.data.model.Offer;
import mellevel.reward.app.service.AppUsageService;

import java.util.List;

public class AppUsageUtil {

    private String TAG = AppUsageUtil.class.getSimpleName();
    Context context;

    public AppUsageUtil(Context context) {
        this.context = context;
    }

    private void promptUserForPermission(final Activity activity) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle("App Usage Stats Permission");
        alertDialog.setMessage("Please provide us with app usage stats permission.");
        alertDialog.setPositiveButton("Goto Settings", (dialog, which) -> {
            final Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
            activity.startActivity(intent);
        });
        alertDialog.show();
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean doIHavePermission() {
        // Permission is inferred from data: without usage access the daily query from epoch to now
        // returns an empty list, so a device with no recorded usage also reads as false.
        UsageStatsManager usm = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long time = System.currentTimeMillis();
        List<UsageStats> stats = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, 0L, time);
        return !stats.isEmpty();
    }

    public String getForegroundAppOldWay() {
        String mForegroundApp = null;
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            // The process list shows only this app's own processes here, so the app of the last
            // activity moved to the foreground in the past day is read from the usage events.
            long time = System.currentTimeMillis();
            UsageEvents events = ((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE)).queryEvents(time - AlarmManager.INTERVAL_DAY, time);
            UsageEvents.Event event = new UsageEvents.Event();
            while (events.hasNextEvent()) {
                events.getNextEvent(event);
                // Every later match overwrites the earlier one, so the last move to the foreground
                // wins; with none in the past day the result stays null.
                if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND)
                    mForegroundApp = event.getPackageName();
            }
        } else {
            // Before Lollipop, getRunningTasks(1) gives the most recent task first.
            ActivityManager.RunningTaskInfo mForegroundTask = mActivityManager.getRunningTasks(1).get(0);
            mForegroundApp = mForegroundTask.topActivity.getPackageName();
        }
        return mForegroundApp;
    }

    public void startTracking() {
        // Stopping first cancels any timer from an earlier run, so a restart begins with a fresh
        // service.
        stopTracking();
        context.startService(new Intent(context, AppUsageService.class));
    }

    public void stopTracking() {
        if (AppUsageService.timer != null)
            AppUsageService.timer.cancel();
        context.stopService(new Intent(context, AppUsageService.class));
    }

    public void startTrackingAndLaunchApp(Activity activity, Offer offer) {

        // The check goes through the application's shared AppUsageUtil. After prompting, the
        // method returns, so neither tracking nor the launch happens until it is called again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                !MyApplication.getInstance().getAppUsageUtil().doIHavePermission()) {
            promptUserForPermission(activity);
            return;
        }
        startTracking();
        // Uses the application context to start the offer app's launch intent. An app that is not
        // installed has none, and nothing is launched.
        Intent launchIntent = MyApplication.getInstance().getPackageManager().getLaunchIntentForPackage(offer.getPackageName());
        if (launchIntent != null)
            MyApplication.getInstance().startActivity(launchIntent);
    }

}
