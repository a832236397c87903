/*
 * Overrides onData so the offers reply is written to local storage before any listener hears of
 * success. All offers and their supported tasks are parsed into memory first. Then stored offers
 * whose ids are absent from the reply are deleted, the new offers go in through OfferDbHandler and
 * the tasks through the content provider. The totals in preferences are updated last.
 */
package mellevel.reward.app.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import mellevel.reward.app.app.AppConfig;
import mellevel.reward.app.app.EndPoints;
import mellevel.reward.app.app.MyApplication;
import mellevel.reward.app.data.AppContentProvider;
import mellevel.reward.app.data.OfferDbHandler;
import mellevel.reward.app.data.model.Offer;
import mellevel.reward.app.data.model.Task;
import mellevel.reward.app.util.PrefManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fetches the account's offers with their tasks and totals, and stores them: offers that the
 * reply no longer holds are removed, and tasks of unsupported types are left out.
 */
public class OffersAPI extends BaseAPI {
    private final Context context;

    public OffersAPI(Context context) {
        super(EndPoints.OFFERS_API);
        this.context = context;
    }

    @Override
    protected void onData(Object data) throws JSONException {
        JSONObject reply = (JSONObject) data;
        // Parsing finishes before anything is written, so a malformed offer or task throws while
        // the database is still unchanged.
        JSONArray offersJson = reply.getJSONArray("offers");
        List<Offer> offers = new ArrayList<>();
        List<ContentValues> tasks = new ArrayList<>();
        Set<Long> ids = new HashSet<>();
        for (int i = 0; i < offersJson.length(); i++) {
            JSONObject offerJson = offersJson.getJSONObject(i);
            Offer offer = new Offer(offerJson);
            offers.add(offer);
            ids.add(offer.getId());
            JSONArray tasksJson = offerJson.getJSONArray("tasks");
            for (int t = 0; t < tasksJson.length(); t++) {
                Task task = new Task(offer.getId(), tasksJson.getJSONObject(t));
                // Tasks whose type is outside SUPPORTED_TASK_TYPE are parsed but never stored.
                if (AppConfig.SUPPORTED_TASK_TYPE.contains(task.getType())) {
                    tasks.add(task.getContent(true));
                }
            }
        }

        OfferDbHandler offerDbHandler = OfferDbHandler.getInstance(context);
        Cursor cursor = offerDbHandler.getAll();
        while (cursor.moveToNext()) {
            Offer local = new Offer(cursor);
            // Matching is by id, so an empty offers array removes every stored offer.
            if (!ids.contains(local.getId())) {
                offerDbHandler.delete(local);
            }
        }
        cursor.close();

        offerDbHandler.bulkInsert(offers);
        // The tasks go through the content resolver in one bulk call; an empty array is passed
        // when no task was kept.
        context.getContentResolver().bulkInsert(AppContentProvider.URI_TASK, tasks.toArray(new ContentValues[0]));

        // The amounts go last: HomeFragment redraws the wallet and the task counts when they change.
        PrefManager pref = MyApplication.getInstance().getPrefManager();
        // Each of these reads throws on a missing key, and by then the offers and tasks are
        // already stored; the doubles are narrowed to float for storage.
        pref.setWalletAmount((float) reply.getDouble("wallet"));
        pref.setKeyTotalTasks(reply.getInt("total_tasks"));
        pref.setKeyTotalCompletedTasks(reply.getInt("total_completed_tasks"));
        pref.setInPreferenceTotalOfferAmount((float) reply.getDouble("total_offer_amount"));
        pref.setInPreferenceTotalEarnedAmount((float) reply.getDouble("total_earned"));
    }
}
