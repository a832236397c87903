/*
 * Exercises the app's local storage through a Robolectric content resolver: rows go in through the
 * ContentProvider and the offer, task and config handlers, then come back out. The tests check the
 * change notifications the provider sends, and what survives clearing user data, a schema version
 * change and a database that no longer opens. Every test starts from TestSupport.reset() in setUp,
 * and the restart tests call it again partway through, as the app starting anew. The static offer
 * and task builders are shared with NetworkTest.
 */
package mellevel.reward.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

import backend.BackendStub;
import mellevel.reward.app.api.OffersAPI;
import mellevel.reward.app.app.MyApplication;
import mellevel.reward.app.data.AppContentProvider;
import mellevel.reward.app.data.ConfigDbHandler;
import mellevel.reward.app.data.DatabaseHandler;
import mellevel.reward.app.data.OfferDbHandler;
import mellevel.reward.app.data.TaskDbHandler;
import mellevel.reward.app.data.model.Offer;
import mellevel.reward.app.data.model.Task;
import mellevel.reward.app.util.PrefManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
    ContentResolver resolver;
    OfferDbHandler offers;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        offers = OfferDbHandler.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds an Offer from lenient org.json text with unquoted keys and single quotes. The package
     * name comes from the id, so offer(2, ...) gets app.2, which the fromPackageName lookup below
     * relies on.
     */
    static Offer offer(long id, String name) throws Exception {
        return new Offer(new JSONObject("{id:" + id + ",name:'" + name + "',thumbnail:'',cover:'',brand_color:'#000000',instruction:'go',package_name:'app." + id + "'}"));
    }

    static ContentValues task(long id, long offerId, int order, int type) throws Exception {
        // Returns the task's ContentValues, ready for the provider. The ordering test varies order
        // and type, and the name comes from the id: task 7 is t7.
        return new Task(offerId, new JSONObject("{id:" + id + ",name:'t" + id + "',type:" + type + ",amount:1,instruction:'i',url:'u',order:" + order + "}")).getContent(true);
    }

    /**
     * Counts every row behind a provider URI and closes the cursor, so repeated counts in one test
     * do not leave cursors open.
     */
    int count(Uri uri) {
        Cursor cursor = resolver.query(uri, null, null, null, null);
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    List<Uri> notified() {
        // Flattens the shadow resolver's notification records to their URIs so they can be
        // compared with plain lists; the record keeps growing until it is cleared.
        return Arrays.asList(shadowOf(resolver).getNotifiedUris().stream().map(n -> n.uri).toArray(Uri[]::new));
    }

    @Test
    public void providerQueriesWritesAndNotifies() throws Exception {
        // The returned item URI carries the id 5 given in the offer.
        Uri offerUri = resolver.insert(AppContentProvider.URI_OFFER, offer(5, "A").getContent(true));
        assertEquals("content://mellevel.reward.app.provider/offer/5", offerUri.toString());
        Uri taskUri = resolver.insert(AppContentProvider.URI_TASK, task(7, 5, 0, 1));
        // Each insert notifies its own item URI, and the offer list URI is among the notifications
        // too.
        assertTrue(notified().containsAll(Arrays.asList(offerUri, taskUri, AppContentProvider.URI_OFFER)));

        ContentValues name = new ContentValues();
        name.put("name", "B");
        assertEquals(1, resolver.update(offerUri, name, null, null));
        assertEquals("B", ((Offer) offers.get(5)).getName());
        // Clearing the record means the next assertion sees only what the task update sends.
        shadowOf(resolver).getNotifiedUris().clear();
        // No task has status 1 yet, so the update matches nothing and returns 0. The offer list
        // URI is still notified, and it is the only one.
        assertEquals(0, resolver.update(taskUri, name, "status = 1", null));
        assertEquals(Arrays.asList(AppContentProvider.URI_OFFER), notified());

        // Item URIs map to the cursor.item MIME type and collection URIs to cursor.dir, each
        // suffixed with the authority and table.
        assertEquals("vnd.android.cursor.item/mellevel.reward.app.provider.offer", resolver.getType(offerUri));
        assertEquals("vnd.android.cursor.dir/mellevel.reward.app.provider.task", resolver.getType(AppContentProvider.URI_TASK));
        // Deleting with a selection on _id removes task 7, leaving the task table empty.
        assertEquals(1, resolver.delete(AppContentProvider.URI_TASK, "_id = 7", null));
        assertEquals(0, count(AppContentProvider.URI_TASK));
    }

    @Test
    public void unknownUriIsRefused() {
        // The provider has no match for this path.
        Uri unknown = Uri.parse("content://mellevel.reward.app.provider/wallet");
        try {
            resolver.query(unknown, null, null, null, null);
            // fail() runs only if the call returns normally; query and insert must both throw
            // UnsupportedOperationException.
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            resolver.insert(unknown, new ContentValues());
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void handlersInsertThenUpdateOrderTasksAndDeleteOffers() throws Exception {
        offers.bulkInsert(Arrays.asList(offer(1, "A"), offer(2, "B")));
        // Inserting an existing id replaces that row instead of adding one. After inserting 1 and
        // 2, then 1 again, there are 2 rows and offer 1 is named A2.
        offers.bulkInsert(Arrays.asList(offer(1, "A2")));
        assertEquals(2, count(AppContentProvider.URI_OFFER));
        assertEquals("A2", ((Offer) offers.get(1)).getName());
        assertEquals(offer(2, "B").getPackageName(), offers.fromPackageName("app.2").getPackageName());

        // Offer 1 gets three tasks with order values 1, 0, 0 and types 1, 2, 1, and offer 2 gets
        // one. The expected order is 12, 11, 10, so task 10 with the higher order comes last.
        ContentValues[] tasks = {task(10, 1, 1, 1), task(11, 1, 0, 2), task(12, 1, 0, 1), task(20, 2, 0, 1)};
        assertEquals(4, resolver.bulkInsert(AppContentProvider.URI_TASK, tasks));
        // Re-inserting task 10 counts as one written row but replaces the existing one, so the
        // table still holds 4.
        assertEquals(1, resolver.bulkInsert(AppContentProvider.URI_TASK, new ContentValues[]{task(10, 1, 1, 1)}));
        assertEquals(4, count(AppContentProvider.URI_TASK));
        List<Task> ordered = offers.getTasks(1);
        assertEquals(Arrays.asList(12L, 11L, 10L), Arrays.asList(ordered.get(0).getId(), ordered.get(1).getId(), ordered.get(2).getId()));

        TaskDbHandler.getInstance(RuntimeEnvironment.getApplication()).updateStatus(11, Task.STATUS_COMPLETE);
        // Index 1 of offer 1's ordered tasks is task 11, the one just updated.
        assertEquals(Task.STATUS_COMPLETE, offers.getTasks(1).get(1).getStatus());

        // Deleting offer 1 also removes its three tasks, leaving only task 20 of offer 2.
        offers.delete(offers.get(1));
        assertNull(offers.get(1));
        assertEquals(1, count(AppContentProvider.URI_TASK));
    }

    @Test
    public void configKeepsTheDbToken() {
        ConfigDbHandler config = ConfigDbHandler.getInstance(RuntimeEnvironment.getApplication());
        // A fresh config has no token, and the second set overwrites the first.
        assertNull(config.getDbToken());
        config.setDbToken("first");
        config.setDbToken("second");
        assertEquals("second", config.getDbToken());
    }

    @Test
    public void clearUserDataKeepsFourPreferencesAndEmptiesTheDatabase() throws Exception {
        PrefManager pref = MyApplication.getInstance().getPrefManager();
        pref.setMobileNumber("9876543210");
        pref.setReferrerCode("REF");
        pref.setGcmToken("gcm");
        String uuid = pref.getUUID();
        pref.setWalletAmount(12);
        offers.insert(offer(1, "A"));
        TestSupport.signIn("9876543210");
        TestSupport.Recorder inFlight = new TestSupport.Recorder();
        OffersAPI offersAPI = new OffersAPI(RuntimeEnvironment.getApplication());
        offersAPI.setApiListener(inFlight);

        // Both calls run while this test holds the BackendStub class monitor, so backend code
        // synchronized on that class cannot answer the offers request until clearUserData has
        // finished. The listener must then get no events at all.
        synchronized (BackendStub.class) {
            offersAPI.call();
            MyApplication.getInstance().clearUserData();
        }
        TestSupport.idle();

        // The mobile number, referrer code, GCM token and UUID survive the clear, while the wallet
        // goes back to 0 and the offer table is emptied.
        assertEquals(Arrays.asList("9876543210", "REF", "gcm", uuid),
                Arrays.asList(pref.getMobileNumber(), pref.getReferrerCode(), pref.getGcmToken(), pref.getUUID()));
        assertEquals(0f, pref.getWalletAmount(), 0);
        assertEquals(0, count(AppContentProvider.URI_OFFER));
        assertTrue(inFlight.events.isEmpty());
    }

    @Test
    public void upgradeRebuildsTheTablesThatLaterWritesGoTo() throws Exception {
        offers.insert(offer(1, "A"));
        // Rewriting the stored schema version makes the reset below reopen the database through
        // the helper's version change. Offer 2's insert must land in the rebuilt tables, and offer
        // 1 must be gone after the next restart.
        DatabaseHandler.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().setVersion(4);
        TestSupport.reset(); // the updated app starts
        OfferDbHandler.getInstance(RuntimeEnvironment.getApplication()).insert(offer(2, "B"));
        TestSupport.reset(); // and starts again
        assertEquals(1, count(AppContentProvider.URI_OFFER));
        assertEquals("B", ((Offer) OfferDbHandler.getInstance(RuntimeEnvironment.getApplication()).get(2)).getName());
    }

    @Test
    public void databaseThatNoLongerOpensIsRebuiltEmpty() throws Exception {
        offers.insert(offer(1, "A"));
        // Changing the stored UUID before restarting is what keeps the existing database from
        // opening. The asserts then expect an empty database that still accepts writes.
        MyApplication.getInstance().getPrefManager().setUUID("another device id");
        TestSupport.reset(); // the app starts again
        assertEquals(0, count(AppContentProvider.URI_OFFER));
        offers.insert(offer(2, "B"));
        assertEquals(1, count(AppContentProvider.URI_OFFER));
    }
}
