/*
 * Starts a fixed-rate timer. On each tick it looks up the offer whose package is in the foreground
 * and adds the tracking interval, in seconds, to the used time of that offer's open tasks. It
 * saves each task and sends an update request for any task whose used time has reached its use
 * time. The reply's status and wallet are written back, and a completed task is skipped on later
 * ticks. The timer is held in a static field so it can be cancelled from outside the service.
 */
package mellevel.reward.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.android.volley.VolleyError;

import mellevel.reward.app.api.BaseAPI;
import mellevel.reward.app.api.UpdateTaskAPI;
import mellevel.reward.app.app.AppConfig;
import mellevel.reward.app.app.MyApplication;
import mellevel.reward.app.data.OfferDbHandler;
import mellevel.reward.app.data.TaskDbHandler;
import mellevel.reward.app.data.model.Offer;
import mellevel.reward.app.data.model.Task;

import org.json.JSONObject;

import java.util.Timer;
import java.util.TimerTask;

/**
 * While it runs, every APP_TRACKING_INTERVAL it adds the interval to the use of the foreground
 * app's unfinished tasks, and reports each task whose use time is reached.
 */
public class AppUsageService extends Service {
    /**
     * Each onStartCommand replaces this reference with a new timer.
     */
    public static Timer timer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        timer = new Timer();
        // The first tick comes one interval after the start, then one every interval after that,
        // on the timer's own thread.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                track();
            }
        }, AppConfig.APP_TRACKING_INTERVAL, AppConfig.APP_TRACKING_INTERVAL);
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    private void track() {
        String packageName = MyApplication.getInstance().getAppUsageUtil().getForegroundAppOldWay();
        Offer offer = OfferDbHandler.getInstance(this).fromPackageName(packageName);
        // Nothing is counted when the foreground package belongs to no stored offer.
        if (offer == null) {
            return;
        }
        for (Task task : OfferDbHandler.getInstance(this).getTasks(offer)) {
            // Tasks that are already complete, and tasks without a positive use time, are not
            // counted.
            if (task.getStatus() == Task.STATUS_COMPLETE || task.getUseTime() <= 0) {
                continue;
            }
            // The interval is in milliseconds and the count in seconds, so an interval of 5000
            // adds 5. Integer division makes any interval under 1000 add 0.
            task.setUsedTime(task.getUsedTime() + AppConfig.APP_TRACKING_INTERVAL / 1000);
            // The count is saved before reporting, so it is kept even if the request fails.
            TaskDbHandler.getInstance(this).update(task);
            // Until a reply sets the status to complete, a task past its use time is reported
            // again on every tick.
            if (task.getUsedTime() >= task.getUseTime()) {
                report(task);
            }
        }
    }

    private void report(final Task task) {
        UpdateTaskAPI api = new UpdateTaskAPI(task);
        api.setApiListener(new BaseAPI.ApiListener() {
            @Override
            public void onSuccessful() {
            }

            @Override
            public void onError(String message) {
            }

            @Override
            public void onVolleyError(VolleyError error) {
            }

            @Override
            public void onParsedData(Object data) {
                JSONObject reply = (JSONObject) data;
                // A reply without "status" stores 0. Only a status equal to STATUS_COMPLETE stops
                // further counting.
                TaskDbHandler.getInstance(AppUsageService.this).updateStatus(task.getId(), reply.optInt("status"));
                MyApplication.getInstance().getPrefManager().setWalletAmount((float) reply.optDouble("wallet"));
            }
        });
        api.call();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and works only through start commands.
        return null;
    }
}
