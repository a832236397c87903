/*
 * Runs the app's background parts under Robolectric against BackendStub: usage tracking through
 * AppUsageService, syncing through SyncService's binder, the account authenticator's binder, push
 * messages in MyFcmListenerService, and token refresh through APIService. Each test resets shared
 * state, signs in with its own mobile number where needed, and uses TestSupport.idleUntil to wait
 * for work done on other threads. TestSupport.signIn returns the token, which keys
 * BackendStub.accounts and is also what the authenticator hands out.
 */
package mellevel.reward.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Process;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimerTask;

import backend.BackendStub;
import mellevel.reward.app.TestSupport.Recorder;
import mellevel.reward.app.activity.LoginActivity;
import mellevel.reward.app.activity.MainActivity;
import mellevel.reward.app.api.OffersAPI;
import mellevel.reward.app.app.MyApplication;
import mellevel.reward.app.authenticator.AuthenticatorService;
import mellevel.reward.app.data.OfferDbHandler;
import mellevel.reward.app.data.TaskDbHandler;
import mellevel.reward.app.data.model.Task;
import mellevel.reward.app.fcm.MyFcmListenerService;
import mellevel.reward.app.service.APIService;
import mellevel.reward.app.service.AppUsageService;
import mellevel.reward.app.sync.SyncAdapter;
import mellevel.reward.app.sync.SyncService;
import mellevel.reward.app.util.AccountUtil;
import mellevel.reward.app.util.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowUsageStatsManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * Must match the authority that the sync settings and sync status are recorded under.
     */
    static final String AUTHORITY = "mellevel.reward.app.provider";
    Application app;
    PrefManager pref;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        // Later assertions read the wallet, the last sync time and the token through this
        // PrefManager.
        pref = MyApplication.getInstance().getPrefManager();
    }

    /**
     * Signs in and fetches offers, then returns the stub's record of the account so tests can
     * check what the backend received.
     */
    BackendStub.Account signInWithOffers(String mobileNumber) throws Exception {
        BackendStub.Account account = BackendStub.accounts.get(TestSupport.signIn(mobileNumber));
        // Loads the stub's offers and tasks into the local tables, so later lookups of offers, and
        // of tasks 11, 12 and 21, find rows.
        new Recorder().call(new OffersAPI(app));
        return account;
    }

    @Test
    public void usageTrackingCountsTheForegroundOffersUseAndReportsDoneTasks() throws Exception {
        signInWithOffers("9000000011");
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        // Usage stats for the app's own package, plus two foreground events, make
        // com.example.musicbox the current foreground package, since it moved to the foreground
        // last.
        usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(app.getPackageName()).build());
        long now = System.currentTimeMillis();
        usage.addEvent(app.getPackageName(), now - 2000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        usage.addEvent("com.example.musicbox", now - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        // The offer's app is not installed here, so it has no launch intent.
        MyApplication.getInstance().getAppUsageUtil().startTrackingAndLaunchApp(Robolectric.buildActivity(Activity.class).get(),
                OfferDbHandler.getInstance(app).fromPackageName("com.example.musicbox"));
        // The service is built from the intent that startTrackingAndLaunchApp started. It gets one
        // start command, which schedules the timer.
        Robolectric.buildService(AppUsageService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        TaskDbHandler tasks = TaskDbHandler.getInstance(app);
        // Task 12 first reaches a used time of 5 while its status is still 0. The report then
        // moves it to complete and sets the wallet to 5.
        TestSupport.idleUntil(() -> ((Task) tasks.get(12)).getUsedTime() == 5);
        assertEquals(0, ((Task) tasks.get(12)).getStatus());
        TestSupport.idleUntil(() -> ((Task) tasks.get(12)).getStatus() == Task.STATUS_COMPLETE);
        assertEquals(Task.STATUS_COMPLETE, ((Task) tasks.get(12)).getStatus());
        assertEquals(5f, pref.getWalletAmount(), 0);
        // Task 11 of the same offer is never counted.
        assertEquals(0, ((Task) tasks.get(11)).getUsedTime());

        // stopTracking must cancel the static timer. Scheduling on a cancelled Timer throws
        // IllegalStateException, which is the passing path here.
        MyApplication.getInstance().getAppUsageUtil().stopTracking();
        try {
            AppUsageService.timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 1);
            fail("the timer still runs");
        } catch (IllegalStateException cancelled) {
        }
    }

    @Test
    public void syncIsTurnedOnRequestedAndRunThroughTheServiceBinder() throws Exception {
        BackendStub.Account account = signInWithOffers("9000000012");
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.newsdaily";
        // Installing this package makes SyncInstalledAPI include it in the packages it reports.
        shadowOf(app.getPackageManager()).installPackage(installed);
        // The sync is requested for, and started on, this device account.
        Account device = MyApplication.getInstance().getAccountUtil().getAccount();

        MyApplication.getInstance().getSyncUtil().setSyncSettings();
        MyApplication.getInstance().getSyncUtil().syncNow();
        // setSyncSettings turns on automatic sync, and syncNow records one request flagged manual
        // and expedited.
        assertTrue(ContentResolver.getSyncAutomatically(device, AUTHORITY));
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(device, AUTHORITY);
        assertEquals(1, status.syncRequests);
        assertTrue(status.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL) && status.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED));

        // The listener is called from the sync thread, hence the synchronized list. It records the
        // last sync time seen at that moment.
        List<Long> syncTimesHeard = Collections.synchronizedList(new ArrayList<>());
        SyncAdapter.syncListener = () -> syncTimesHeard.add(pref.getLastSyncTime());
        // startSync then sees the system uid as its caller.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        ISyncAdapter.Stub.asInterface(Robolectric.setupService(SyncService.class).onBind(new Intent())).startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
            }
        }, AUTHORITY, device, new Bundle());
        TestSupport.idleUntil(() -> !syncTimesHeard.isEmpty());
        // Cleared so later tests do not add to this list.
        SyncAdapter.syncListener = null;
        assertTrue(syncTimesHeard.get(0) > 0);
        // A positive sync time shows that SyncInstalledAPI got a reply, and the stub recorded
        // exactly the one installed offer package.
        assertEquals(Collections.singleton("com.example.newsdaily"), account.installed);
    }

    @Test
    public void authenticatorOpensLoginUnlessATokenIsCached() throws Exception {
        // The platform authenticator binder checks its caller for this permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(Robolectric.setupService(AuthenticatorService.class).onBind(new Intent()));
        List<Bundle> results = new ArrayList<>();
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                // Results arrive in call order: the addAccount result, then the token result
                // before sign-in, then the one after.
                results.add(value);
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        };
        Account account = new Account("9000000013", AccountUtil.ACCOUNT_TYPE);

        // Before any sign-in, addAccount and getAuthToken can only answer with an intent to
        // LoginActivity.
        authenticator.addAccount(response, AccountUtil.ACCOUNT_TYPE, null, null, new Bundle());
        authenticator.getAuthToken(response, account, AccountUtil.AUTH_TOKEN_TYPE, new Bundle());
        String token = TestSupport.signIn("9000000013");
        // After signIn the token is cached on the account, so this call returns it directly.
        authenticator.getAuthToken(response, account, AccountUtil.AUTH_TOKEN_TYPE, new Bundle());

        Intent add = results.get(0).getParcelable(AccountManager.KEY_INTENT);
        Intent login = results.get(1).getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login intent carries the authenticator response of the waiting call.
        assertNotNull(login.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));
        assertEquals(token, results.get(2).getString(AccountManager.KEY_AUTHTOKEN));
    }

    /**
     * Takes alternating keys and values. An odd count throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    static RemoteMessage message(String... data) {
        RemoteMessage.Builder builder = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < data.length; i += 2) {
            builder.addData(data[i], data[i + 1]);
        }
        return builder.build();
    }

    /** Delivers the message, and returns the notification it posted, or null. */
    Notification deliver(MyFcmListenerService service, RemoteMessage message) {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing earlier notifications makes the first posted one belong to this message.
        notifications.cancelAll();
        service.onMessageReceived(message);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        return posted.isEmpty() ? null : posted.get(0);
    }

    @Test
    public void pushMessagesNotifyCompleteTasksAndSetTheWallet() throws Exception {
        signInWithOffers("9000000014");
        MyFcmListenerService service = Robolectric.setupService(MyFcmListenerService.class);

        // Messages with no sender, from the global topic, or of type 0 with a message are shown.
        // Type 0 without a message, and messages without a type, are not.
        assertNotNull(deliver(service, message("title", "Hi", "message", "No sender")));
        assertNotNull(deliver(service, message("from", "/topics/global", "type", "1", "message", "For all")));
        assertNotNull(deliver(service, message("from", "12345", "type", "0", "title", "Hi", "message", "Hello")));
        assertNull(deliver(service, message("from", "12345", "type", "0", "title", "Empty")));
        assertNull(deliver(service, message("from", "12345", "title", "Hi", "message", "No type")));

        // Type 1 with a task id marks that task complete and posts nothing.
        assertNull(deliver(service, message("from", "12345", "type", "1", "task_id", "21")));
        assertEquals(Task.STATUS_COMPLETE, ((Task) TaskDbHandler.getInstance(app).get(21)).getStatus());

        // Type 2 sets the wallet to the amount. It posts a notification that opens MainActivity
        // flagged as coming from a notification.
        Notification wallet = deliver(service, message("from", "12345", "type", "2", "amount", "25.5", "title", "Wallet", "message", "You earned"));
        assertEquals(25.5f, pref.getWalletAmount(), 0);
        Intent open = shadowOf(wallet.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("is_from_notification", false));
    }

    @Test
    public void newTokenIsStoredAndSentOnlyWithAnAccountWhenItChanged() throws Exception {
        MyFcmListenerService service = Robolectric.setupService(MyFcmListenerService.class);
        // Without an account the token is stored, but no request is started.
        service.onNewToken("first");
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("first", pref.getGcmToken());

        BackendStub.Account account = BackendStub.accounts.get(TestSupport.signIn("9000000015"));
        // The same token again starts nothing, while a changed token starts APIService with the
        // send intent.
        service.onNewToken("first");
        assertNull(shadowOf(app).getNextStartedService());
        service.onNewToken("second");
        Intent send = shadowOf(app).getNextStartedService();
        // Running that intent sends "second" to the stub, and the test waits until the stub has
        // it.
        Robolectric.buildService(APIService.class, send).create().startCommand(0, 1);
        TestSupport.idleUntil(() -> "second".equals(account.gcmToken));
        assertEquals("second", account.gcmToken);
        assertEquals("second", pref.getGcmToken());
    }
}
