/*
 * Serves as the process-wide singleton that starts crash reporting, image loading and analytics,
 * then hands out lazily created helpers: preferences, account, notification, sync, usage and
 * update utilities, one Volley request queue and an image loader built on it. The queue talks over
 * a TLS context whose only trust manager is built from AppConfig's key. Requests carry a tag,
 * defaulting to TAG, which clearUserData uses to cancel them while wiping preferences and the
 * database.
 */
package mellevel.reward.app.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.firebase.analytics.FirebaseAnalytics;

import mellevel.reward.app.data.DatabaseHandler;
import mellevel.reward.app.util.AccountUtil;
import mellevel.reward.app.util.AppUpdateAndMessageUtil;
import mellevel.reward.app.util.AppUsageUtil;
import mellevel.reward.app.util.LruBitmapCache;
import mellevel.reward.app.util.NotificationUtil;
import mellevel.reward.app.util.PrefManager;
import mellevel.reward.app.util.SyncUtil;

import io.fabric.sdk.android.Fabric;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class MyApplication extends Application{
    /**
     * Serves both as the log tag and as the default request tag; its value is the simple class
     * name.
     */
    public final String TAG = MyApplication.class.getSimpleName();
    private static MyApplication myApplication;

    /**
     * Returns null until onCreate has run.
     */
    public static synchronized MyApplication getInstance() {
        return myApplication;
    }

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
        // Set after Crashlytics starts and before Fresco and analytics; AppConfig and EndPoints
        // read the instance, so they work only from here on.
        myApplication = this;
        Fresco.initialize(this);
        // trackEvent and trackScreenView dereference this field, so they fail if called before
        // onCreate.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    private ImageLoader mImageLoader;
    private RequestQueue mRequestQueue;

    private PrefManager pref;
    private  AccountUtil accountUtil;
    private NotificationUtil notificationUtil;
    private AppUsageUtil appUsageUtil;
    private AppUpdateAndMessageUtil mAppUpdateMessageUtil;
    private SyncUtil syncUtil;

    private SSLSocketFactory pinnedSSLSocketFactory() {

        // The single trust manager is built from AppConfig.PUBLIC_KEY; the null key managers and
        // null randomness select the defaults.
        TrustManager[] pubKeyManager = new TrustManager[] {new PubKeyManager(AppConfig.PUBLIC_KEY)};
        SSLContext sslContext;
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, pubKeyManager, null);
            return sslContext.getSocketFactory();
        } catch (NoSuchAlgorithmException|KeyManagementException e) {
            Log.e(TAG, "SSL error", e);
            trackException(e);
            e.printStackTrace();
        }
        // Reached only after the error was logged and reported, so the queue is then built with a
        // null factory.
        return null;
    }

    public RequestQueue getRequestQueue() {

        // Created on first use only, so every later request shares this queue and its socket
        // factory.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(this, new HurlStack(null, pinnedSSLSocketFactory()));
        }

        return mRequestQueue;
    }

    public PrefManager getPrefManager() {
        if(pref == null)
            pref = new PrefManager(this);
        return pref;
    }

    public AccountUtil getAccountUtil(){
        if(accountUtil == null)
            accountUtil = new AccountUtil(this);
        return accountUtil;
    }

    public NotificationUtil getNotificationUtil() {
        if(notificationUtil == null)
            notificationUtil = new NotificationUtil(this);
        return notificationUtil;
    }

    public SyncUtil getSyncUtil() {
        if(syncUtil == null)
            syncUtil = new SyncUtil(this);
        return syncUtil;
    }

    public ImageLoader getImageLoader() {
        // Ensures mRequestQueue exists, since the ImageLoader below reads the field directly.
        getRequestQueue();
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(mRequestQueue,
                    new LruBitmapCache());
        }
        return mImageLoader;
    }

    /**
     * Null or empty tags fall back to TAG, so clearUserData cancels such requests too.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        // Always TAG, so cancelAll(TAG) reaches these requests.
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    public void cancelPendingRequests(Object tag) {
        // Does nothing if no queue exists yet, rather than creating one just to cancel.
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    public AppUsageUtil getAppUsageUtil() {
        if (appUsageUtil == null)
            appUsageUtil = new AppUsageUtil(this);
        return appUsageUtil;
    }

    public AppUpdateAndMessageUtil getAppUpdateAndMessageUtil() {
        if (mAppUpdateMessageUtil == null) {
            mAppUpdateMessageUtil = new AppUpdateAndMessageUtil(this);
        }
        return mAppUpdateMessageUtil;
    }

    /**
     * Stops usage tracking and cancels TAG-tagged requests before resetting preferences and
     * recreating the database; requests with a custom tag keep running.
     */
    public void clearUserData() {
        getAppUsageUtil().stopTracking();
        // Unlike cancelPendingRequests, this creates the queue if it did not exist.
        getRequestQueue().cancelAll(TAG);
        getPrefManager().resetPreferences();
        DatabaseHandler.getInstance(this).deleteAndCreateNewDatabase();
    }


    /*******************************    	ANALYTICS    			****************************/

    /**
     * @param eventName  Represents Name of Custom Event
     * @param param1     Represents Parameter Name.
     * @param param2     Represents Parameter Value.
     */
    public void trackEvent(String eventName, String param1, String param2) {
        Bundle bundle = new Bundle();
        // Each event carries a single-entry bundle, so trackEvent("share", "screen", "home") logs
        // event share with screen set to home.
        bundle.putString(param1, param2);
        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * @param activity   Represents Activity Instance.
     * @param screenName Represents Screen Name.
     */
    public void trackScreenView(Activity activity, String screenName) {
        mFirebaseAnalytics.setCurrentScreen(activity, screenName, null);
    }

    public void trackException(Exception e) {
        // A null exception is ignored rather than logged.
        if (e != null)
            Crashlytics.logException(e);
    }
}
