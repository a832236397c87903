/*
 * Runs the app's screens under Robolectric against BackendStub: sign-in, the home cards and wallet
 * header, offer detail, history, redeem and the update dialogs. Every test resets the app in
 * setUp. openHome signs in a number, sets that account's wallet and waits until the home list
 * shows its two cards, and navigate picks a drawer item and lets the main looper run. Waits use
 * TestSupport.idle or idleUntil because API replies arrive asynchronously. Tests that hold the
 * BackendStub class monitor use it to keep a reply pending while the screen changes under it.
 */
package mellevel.reward.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;

import java.time.Duration;

import backend.BackendStub;
import mellevel.reward.app.activity.LoginActivity;
import mellevel.reward.app.activity.MainActivity;
import mellevel.reward.app.activity.OfferDetailActivity;
import mellevel.reward.app.app.MyApplication;
import mellevel.reward.app.data.model.Offer;
import mellevel.reward.app.fragment.HomeFragment;
import mellevel.reward.app.util.AccountUtil;
import mellevel.reward.app.util.AppUpdateAndMessageUtil;
import mellevel.reward.app.util.PrefManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    PrefManager pref;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        pref = MyApplication.getInstance().getPrefManager();
    }

    /**
     * Reads a TextView's text by id; the cast fails if the id names another kind of view.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * The wallet is set on the stub account before MainActivity starts, so the first fetch already
     * carries it. Waiting for two children means the offers reply has been bound to the list.
     */
    MainActivity openHome(String mobileNumber, double wallet) throws Exception {
        BackendStub.accounts.get(TestSupport.signIn(mobileNumber)).wallet = wallet;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView cards = main.findViewById(R.id.recycler_view);
        TestSupport.idleUntil(() -> cards.getChildCount() == 2);
        return main;
    }

    /**
     * performIdentifierAction runs the same handler as tapping the drawer item. Idling lets
     * fragment transactions and any request started by the new screen proceed.
     */
    void navigate(MainActivity main, int item) throws Exception {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(item, 0);
        TestSupport.idle();
    }

    @Test
    public void signInChecksTheNumberThenAddsTheAccountAndOpensHome() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextInputLayout mobile = login.findViewById(R.id.mobile_number_text_input);
        // Tapping with an empty number only sets the field error, and no account is created on the
        // stub.
        login.findViewById(R.id.login_button).performClick();
        TestSupport.idle();
        assertEquals("Enter your 10 digit mobile number.", mobile.getError());
        assertTrue(BackendStub.accounts.isEmpty());

        mobile.getEditText().setText("9123456789");
        ((TextInputLayout) login.findViewById(R.id.referrer_code_text_input)).getEditText().setText("FRIEND");
        login.findViewById(R.id.login_button).performClick();
        // A valid number plus a referrer code finishes the login screen once the account reply is
        // handled.
        TestSupport.idleUntil(login::isFinishing);

        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        AccountUtil accounts = MyApplication.getInstance().getAccountUtil();
        BackendStub.Account account = BackendStub.accounts.get(accounts.getToken());
        assertEquals("FRIEND", account.referrerCode);
        // The referrer code typed in reached the account, and the referral code the server
        // assigned is stored in preferences.
        assertEquals(account.referralCode, pref.getReferralCode());
        assertEquals("9123456789", pref.getMobileNumber());
        // The new account is set to sync automatically with the app's provider authority.
        assertTrue(ContentResolver.getSyncAutomatically(accounts.getAccount(), "mellevel.reward.app.provider"));
    }

    @Test
    public void homeShowsWalletProgressAndCardsAndRefreshesOnPull() throws Exception {
        MainActivity main = openHome("9000000003", 8);
        assertEquals("₹ 8.0", text(main, R.id.you_earn_textview));
        assertEquals("0 tasks completed of 5", text(main, R.id.textview_totalcompleted_outof));
        RecyclerView cards = main.findViewById(R.id.recycler_view);
        assertEquals("Music Box", ((TextView) cards.getChildAt(0).findViewById(R.id.offer_name)).getText().toString());
        // Only the first card shows the hot label.
        assertEquals(View.VISIBLE, cards.getChildAt(0).findViewById(R.id.offer_hot_text).getVisibility());
        assertEquals(View.GONE, cards.getChildAt(1).findViewById(R.id.offer_hot_text).getVisibility());

        BackendStub.Account account = BackendStub.accounts.values().iterator().next();
        // The refresh must pick up task 11 being completed and the wallet rising to 18 on the
        // server.
        account.completedTasks.add(11L);
        account.wallet = 18;
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_refresh_layout);
        // SwipeRefreshLayout's private mListener field is read by reflection so the test can fire
        // the same onRefresh callback a pull gesture triggers.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        TestSupport.idleUntil(() -> !swipe.isRefreshing());
        assertEquals("₹ 18.0", text(main, R.id.you_earn_textview));
        assertEquals("1 tasks completed of 5", text(main, R.id.textview_totalcompleted_outof));
        // With one of five tasks complete and 18 earned, the progress bar reads 34.
        assertEquals(34, ((ProgressBar) main.findViewById(R.id.progress_bar)).getProgress());
    }

    @Test
    public void openedFromANotificationHomeSkipsTheTimedFetch() throws Exception {
        TestSupport.signIn("9000000004");
        // With is_from_notification set, the home screen leaves the automatic fetch timestamp at
        // its initial 0.
        Intent intent = new Intent().putExtra("is_from_notification", true);
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        TestSupport.idle();
        assertEquals(0, pref.getAutoOfferFetchTimestamp());
    }

    @Test
    public void tappingAnOfferOpensItsDetailWhoseStartButtonWorks() throws Exception {
        RecyclerView cards = openHome("9000000005", 0).findViewById(R.id.recycler_view);
        long now = SystemClock.uptimeMillis();
        // The cards sit side by side, so the second one is hit 10 pixels inside its left edge, at
        // the same height as the first tap.
        int secondCard = cards.getChildAt(1).getLeft() + 10;
        // Each DOWN and UP pair forms one tap, and the second pair starts 60 ms later so the two
        // taps stay separate.
        cards.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        cards.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        cards.dispatchTouchEvent(MotionEvent.obtain(now + 60, now + 60, MotionEvent.ACTION_DOWN, secondCard, 10, 0));
        cards.dispatchTouchEvent(MotionEvent.obtain(now + 60, now + 70, MotionEvent.ACTION_UP, secondCard, 10, 0));
        // Advancing the main looper 200 ms lets the click handling that the views post run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Robolectric returns started intents newest first. The second tap opened News Daily, and
        // the next intent read is the first card's detail intent.
        assertEquals("News Daily", ((Offer) shadowOf(MyApplication.getInstance()).getNextStartedActivity().getSerializableExtra("offer")).getName());
        Intent detail = shadowOf(MyApplication.getInstance()).getNextStartedActivity();
        assertEquals(OfferDetailActivity.class.getName(), detail.getComponent().getClassName());

        OfferDetailActivity activity = Robolectric.buildActivity(OfferDetailActivity.class, detail).setup().get();
        assertEquals("Music Box", text(activity, R.id.offer_name));
        // The detail screen lists the offer's two tasks.
        assertEquals(2, ((android.view.ViewGroup) activity.findViewById(R.id.task_list)).getChildCount());
        activity.findViewById(R.id.start_button).performClick();
        // With no launcher activity known for the offer's package, Start opens the offer's store
        // link.
        assertEquals("https://store.example/musicbox", shadowOf(activity).getNextStartedActivity().getDataString());

        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.example.musicbox";
        launcher.activityInfo.name = "com.example.musicbox.Main";
        // Registering a launcher activity for the package makes the app look installed, so Start
        // now asks for the usage-stats permission first.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.musicbox"), launcher);
        activity.findViewById(R.id.start_button).performClick();
        TestSupport.idle();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals("Please provide us with app usage stats permission.", text(prompt, android.R.id.message));
    }

    @Test
    public void historyShowsRowsOrSaysThereAreNone() throws Exception {
        MainActivity main = openHome("9000000006", 0);
        // While the monitor is held, the history reply cannot come back. Leaving for home must
        // close the loading dialog, and once the monitor is released the late reply must not raise
        // a toast.
        synchronized (BackendStub.class) {
            navigate(main, R.id.nav_history);
            navigate(main, R.id.nav_home);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        TestSupport.idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        navigate(main, R.id.nav_history);
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // An empty history is reported with this toast.
        assertEquals("No Transactions yet. :(", ShadowToast.getTextOfLatestToast());

        BackendStub.accounts.values().iterator().next().history.put(new JSONObject().put("description", "Install the app").put("amount", 10));
        navigate(main, R.id.nav_home);
        navigate(main, R.id.nav_history);
        RecyclerView rows = main.findViewById(R.id.recycler_view);
        TestSupport.idleUntil(() -> rows.getChildCount() == 1);
        assertEquals("Install the app", ((TextView) rows.getChildAt(0).findViewById(R.id.history_description)).getText().toString());

        Fragment history = main.getSupportFragmentManager().findFragmentById(R.id.container);
        // Detaching and re-attaching the history fragment rebuilds its view behind a dialog, and
        // afterwards the list still holds exactly one row.
        main.getSupportFragmentManager().beginTransaction().detach(history).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(history).commitNow();
        TestSupport.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, ((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void redeemChecksItsFieldsThenShowsTheServerMessage() throws Exception {
        MainActivity main = openHome("9000000007", 30);
        navigate(main, R.id.nav_redeem);
        assertEquals("₹ 30.0", text(main, R.id.balance_textview));
        TextInputLayout mobile = main.findViewById(R.id.mobile_number_text_input);
        TextInputLayout amount = main.findViewById(R.id.amount_text_input);
        View redeem = main.findViewById(R.id.recharge_button);

        // The checks run in order: empty amount, then non-numeric amount, then an invalid mobile
        // number. None of them reaches the server, so no alert dialog exists yet.
        redeem.performClick();
        assertEquals("Mandatory field.", amount.getError());
        amount.getEditText().setText("ten");
        redeem.performClick();
        assertEquals("Invalid amount!", amount.getError());
        amount.getEditText().setText("10");
        mobile.getEditText().setText("12345");
        redeem.performClick();
        assertEquals("Invalid mobile number!", mobile.getError());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        mobile.getEditText().setText("9000000007");
        redeem.performClick();
        // The progress dialog gives way to the server's message. 10 is taken from 30, leaving 20
        // in preferences.
        TestSupport.idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
        assertEquals("₹ 10 sent to PayTM 9000000007", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(20f, pref.getWalletAmount(), 0);

        amount.getEditText().setText("50");
        redeem.performClick();
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // 50 exceeds the 20 left, so the server's refusal arrives as a toast carrying the current
        // balance.
        assertEquals("Insufficient balance: ₹ 20.0", ShadowToast.getTextOfLatestToast());

        amount.getEditText().setText("5");
        // The redeem of 5 is held while the user goes home, and the dialog closes at once. Once
        // the monitor is released the deduction still lands, taking the wallet from 20 to 15.
        synchronized (BackendStub.class) {
            redeem.performClick();
            navigate(main, R.id.nav_home);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        TestSupport.idleUntil(() -> pref.getWalletAmount() == 15f);
    }

    @Test
    public void updateDialogsShowTheirMessage() throws Exception {
        MainActivity main = openHome("9000000008", 0);
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // The HomeFragment dialog shown with true cannot be cancelled and puts the given message
        // in id_message.
        home.showAlertDialog("Version 2 is out", true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Version 2 is out", text(dialog, R.id.id_message));
        assertFalse(shadowOf(dialog).isCancelable());

        // AppUpdateAndMessageUtil puts its message in the same id_message view.
        new AppUpdateAndMessageUtil(main).showAlertDialog("Please update", false);
        assertEquals("Please update", text(ShadowDialog.getLatestDialog(), R.id.id_message));
    }
}
