/*
 * Drives the API classes against BackendStub, whose per-token Account state (wallet, completed
 * tasks, history) each test edits before a call and reads afterwards. setUp resets the app and
 * signs in, keeping that number's account. A Recorder is the listener: its call(...) runs an API
 * and collects the event names, data and error it received. The checks cover offer sync into the
 * database and preferences, history, redeem with and without enough balance, error replies versus
 * transport failures, and refusal of an HTTPS server that lacks the pinned key.
 */
package mellevel.reward.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import backend.BackendStub;
import mellevel.reward.app.TestSupport.Recorder;
import mellevel.reward.app.api.BaseAPI;
import mellevel.reward.app.api.HistoryAPI;
import mellevel.reward.app.api.OffersAPI;
import mellevel.reward.app.api.RedeemAPI;
import mellevel.reward.app.app.MyApplication;
import mellevel.reward.app.data.OfferDbHandler;
import mellevel.reward.app.util.PrefManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    BackendStub.Account account;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // signIn returns the key under which BackendStub keeps the account, so later edits reach
        // the same record the app's token resolves to.
        account = BackendStub.accounts.get(TestSupport.signIn("9000000001"));
    }

    @Test
    public void fetchOffersStoresOffersTasksAndTotals() throws Exception {
        OfferDbHandler offers = OfferDbHandler.getInstance(RuntimeEnvironment.getApplication());
        // Offer 99 is not in the server's reply, so the count of 2 below shows that the sync drops
        // local offers the server no longer lists.
        offers.insert(DataTest.offer(99, "gone"));
        // Task 21 is marked complete on the server side; it appears as status 2 on offer 2's first
        // task.
        account.completedTasks.add(21L);
        account.wallet = 8;

        Recorder recorder = new Recorder().call(new OffersAPI(RuntimeEnvironment.getApplication()));

        assertEquals(Arrays.asList("successful", "data"), recorder.events);
        Cursor cursor = offers.getAll();
        assertEquals(2, cursor.getCount());
        cursor.close();
        assertEquals(2, offers.getTasks(1).size());
        assertEquals(2, offers.getTasks(2).get(0).getStatus());
        PrefManager pref = MyApplication.getInstance().getPrefManager();
        // Totals are read back from preferences after the sync: 29 offered in all, 8 earned and a
        // wallet of 8 from the account, with 5 tasks of which 1 is complete.
        assertEquals(Arrays.asList(29f, 8f, 8f), Arrays.asList(pref.getFromPreferenceTotalOfferAmount(), pref.getFromPreferenceTotalEarnedAmount(), pref.getWalletAmount()));
        assertEquals(Arrays.asList(5, 1), Arrays.asList(pref.getKeyTotalTasks(), pref.getKeyTotalCompletedTasks()));
    }

    @Test
    public void historyListsTheTransactions() throws Exception {
        account.history.put(new JSONObject().put("description", "Install the app").put("amount", 10));
        Recorder recorder = new Recorder().call(new HistoryAPI());
        assertEquals("Install the app", ((JSONArray) recorder.data).getJSONObject(0).getString("description"));
    }

    @Test
    public void redeemDeductsTheWalletOrRefusesAShortBalance() throws Exception {
        account.wallet = 30;
        // With 30 in the stub wallet, redeeming 20 leaves 10 both in preferences and in the stub,
        // and the server records one history entry.
        Recorder recorder = new Recorder().call(new RedeemAPI(RuntimeEnvironment.getApplication(), 2, "9000000001", 20));
        assertTrue(((JSONObject) recorder.data).getString("message").contains("20"));
        assertEquals(10f, MyApplication.getInstance().getPrefManager().getWalletAmount(), 0);
        assertEquals(1, account.history.length());

        recorder = new Recorder().call(new RedeemAPI(RuntimeEnvironment.getApplication(), 2, "9000000001", 20));
        // The second 20 exceeds the balance of 10, so the listener gets an error event carrying
        // the server's message, and the stub wallet stays at 10.
        assertEquals(Arrays.asList("error: Insufficient balance: ₹ 10.0"), recorder.events);
        assertEquals(10, account.wallet, 0);
    }

    @Test
    public void errorRepliesAndFailuresReachTheListener() throws Exception {
        // Emptying the accounts makes the stored token unknown, and the server answers with an
        // error reply. A request that fails before any reply is reported as a volley error
        // instead.
        BackendStub.accounts.clear();
        assertEquals(Arrays.asList("error: Invalid token"), new Recorder().call(new HistoryAPI()).events);
        assertEquals(Arrays.asList("volley error"), new Recorder().call(new BaseAPI("http://127.0.0.1:9/")).events);
    }

    @Test
    public void httpsServerWithoutThePinnedKeyIsRefused() throws Exception {
        char[] password = "password".toCharArray();
        File keystore = new File("target/other-server.p12");
        keystore.delete();
        new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keystore.getPath(),
                "-storetype", "PKCS12", "-storepass", "password", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=127.0.0.1")
                .inheritIO().start().waitFor();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(keystore), password);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        // Port 0 takes any free port. The handler only records whether a request ever got past the
        // TLS handshake.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        AtomicBoolean reached = new AtomicBoolean();
        server.createContext("/", exchange -> {
            reached.set(true);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            Recorder recorder = new Recorder().call(new BaseAPI("https://127.0.0.1:" + server.getAddress().getPort() + "/"));
            assertEquals(Arrays.asList("volley error"), recorder.events);
            // The failure must come from the handshake, and the handler must never run, so the
            // request never reached the server.
            assertTrue(recorder.error.getCause() instanceof SSLHandshakeException);
            assertFalse(reached.get());
        } finally {
            server.stop(0);
        }
    }
}
