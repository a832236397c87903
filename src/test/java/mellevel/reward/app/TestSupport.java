/*
 * Gives each test a fresh start and a way to wait on asynchronous replies. reset starts
 * BackendStub, empties its accounts and nulls each database handler's static singleton by
 * reflection, so the next access builds one for the new application; signIn then registers a
 * number and stores its token through the application's account util. The idle methods pump
 * Robolectric's main looper while polling a condition, and Recorder, set as a BaseAPI's listener,
 * logs every callback so that call can return once the first one arrives.
 */
package mellevel.reward.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendStub;
import mellevel.reward.app.api.BaseAPI;
import mellevel.reward.app.app.MyApplication;
import mellevel.reward.app.data.ConfigDbHandler;
import mellevel.reward.app.data.DatabaseHandler;
import mellevel.reward.app.data.OfferDbHandler;
import mellevel.reward.app.data.TaskDbHandler;

/** Shared by the tests: the backend stand-in, a fresh app state per test, and waiting for replies. */
public class TestSupport {

    /** Starts the backend stand-in with no accounts, and forgets the handler singletons of an earlier test's application. */
    public static void reset() throws Exception {
        BackendStub.start();
        BackendStub.accounts.clear();
        // getDeclaredField throws NoSuchFieldException if a listed handler has no field named
        // singleton, and reset then fails.
        for (Class<?> handler : new Class<?>[]{DatabaseHandler.class, OfferDbHandler.class, ConfigDbHandler.class, TaskDbHandler.class}) {
            java.lang.reflect.Field singleton = handler.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        }
    }

    /** Registers the mobile number at the backend stand-in and adds its account to the device. */
    public static String signIn(String mobileNumber) {
        String token = BackendStub.register(mobileNumber, null);
        MyApplication.getInstance().getAccountUtil().addAccount(mobileNumber, token);
        return token;
    }

    /** Runs the main looper until done holds, or 10 s pass. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        idleUntil(done, 10000);
    }

    /** Runs the main looper for a moment, for work that other threads hand back to it. */
    public static void idle() throws InterruptedException {
        // The condition never holds, so this always runs the full 300 ms, about 30 passes of idle
        // and a 10 ms sleep.
        idleUntil(() -> false, 300);
    }

    static void idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Checked before each pass: a condition already true skips the loop and returns after the
        // single idle below.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // This last idle runs work posted during the final sleep; a timeout does not throw, so
        // callers must check their own result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records what an API call tells its listener, in order. */
    public static class Recorder implements BaseAPI.ApiListener {
        public final List<String> events = new ArrayList<>();
        public Object data;
        public VolleyError error;

        /** Calls the API and waits for its reply. */
        public Recorder call(BaseAPI api) throws InterruptedException {
            api.setApiListener(this);
            api.call();
            // Returns after the first event, so callbacks that follow it may not be recorded yet;
            // after 10 s with none, events stays empty.
            idleUntil(() -> !events.isEmpty());
            return this;
        }

        @Override public void onSuccessful() { events.add("successful"); }
        @Override public void onError(String message) { events.add("error: " + message); }
        @Override public void onVolleyError(VolleyError error) { events.add("volley error"); this.error = error; }
        @Override public void onParsedData(Object data) { events.add("data"); this.data = data; }
    }
}
