/*
 * Reads and writes offer rows and their tasks through the content resolver and AppContentProvider,
 * so changes reach observers of the offer and task URIs. Single-row reads use buildUri's
 * "offer/<id>" form, and offer lists are sorted by sort_order, highest first. insertOrUpdate is
 * the exception: AppContentProvider.bulkInsert calls it inside its transaction, and it writes
 * straight to the database while stamping created_at and updated_at as the provider does.
 */
package mellevel.reward.app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import mellevel.reward.app.data.model.BaseModel;
import mellevel.reward.app.data.model.Offer;
import mellevel.reward.app.data.model.Task;
import mellevel.reward.app.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OfferDbHandler extends BaseDbHandler {

    private final String TAG = OfferDbHandler.class.getSimpleName();

    public static final String TABLE_NAME = "offer";
    public static final String COL_NAME = "name";
    public static final String COL_THUMBNAIL = "thumbnail";
    public static final String COL_COVER = "cover";
    public static final String COL_BRAND_COLOR = "brand_color";
    public static final String COL_INSTRUCTION = "instruction";
    public static final String COL_PACKAGE_NAME = "package_name";

    public static final String COL_SORT_ORDER = "sort_order";
    public static final String COL_IS_HOT = "is_hot";
    public static final String COL_HOT_TEXT = "hot_text";


    /**
     * Columns used by the list and package queries; get() passes a null projection instead and so
     * reads every column.
     */
    public static final String[] FIELDS = {
            "_id",
            COL_NAME, COL_THUMBNAIL, COL_COVER, COL_BRAND_COLOR, COL_INSTRUCTION, COL_PACKAGE_NAME,
            COL_SORT_ORDER, COL_IS_HOT, COL_HOT_TEXT,
            "created_at", "updated_at"
    };

    public static final String CREATE_TABLE = "CREATE TABLE offer(name TEXT NOT NULL,thumbnail TEXT NOT NULL,cover TEXT NOT NULL,brand_color TEXT NOT NULL,instruction TEXT NOT NULL,package_name TEXT NOT NULL,sort_order INTEGER DEFAULT 0,is_hot INTEGER DEFAULT 0,hot_text TEXT DEFAULT '',_id INTEGER PRIMARY KEY,created_at TIMESTAMP NOT NULL DEFAULT (datetime('now','localtime')),updated_at TIMESTAMP NOT NULL DEFAULT (datetime('now','localtime')))";

    private static OfferDbHandler singleton;
    private Context context;

    public OfferDbHandler(Context context) {
        this.context = context;
    }

    public static OfferDbHandler getInstance(Context context) {
        if (singleton == null) {
            singleton = new OfferDbHandler(context);
        }

        return singleton;
    }

    // Content URI of a single offer
    Uri buildUri(long _id) {
        // For id 42 this appends "42" to URI_OFFER, which AppContentProvider matches as
        // OFFER_SINGLE.
        return AppContentProvider.URI_OFFER.buildUpon().appendPath(_id + "").build();
    }

    public void bulkInsert(List<Offer> offers) {
        ContentValues[] values = new ContentValues[offers.size()];
        for (int c = 0; c < values.length; c++) {
            values[c] = offers.get(c).getContent(true);
        }

        // Sent through the provider so the whole list is stored in one transaction with a single
        // offer notification.
        bulkInsert(values);
    }

    public void bulkInsert(ContentValues[] values) {
        context.getContentResolver().bulkInsert(AppContentProvider.URI_OFFER, values);
    }

    @Override
    public void delete(BaseModel baseModel) {
        // Delete offer
        context.getContentResolver().delete(AppContentProvider.URI_OFFER, "_id = " + baseModel.getId(), null);
        // Delete its tasks
        context.getContentResolver().delete(AppContentProvider.URI_TASK, "offer_id = " + baseModel.getId(), null);
    }

    public Offer fromPackageName(String packageName) {
        Cursor cursor = context.getContentResolver().query(AppContentProvider.URI_OFFER, FIELDS, COL_PACKAGE_NAME + " = ?", new String[]{packageName}, null);

        // When several offers share a package name, only the first row returned is used.
        if (cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        cursor.moveToFirst();
        Offer offer = new Offer(cursor);
        cursor.close();

        return offer;
    }

    @Override
    public BaseModel get(long _id) {
        Cursor cursor = context.getContentResolver().query(buildUri(_id), null, null, null, null);

        // A false moveToFirst already covers an empty cursor.
        if (!cursor.moveToFirst() || cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        Offer offer = new Offer(cursor);
        cursor.close();
        return offer;
    }

    public Cursor getAll() {
        return context.getContentResolver().query(AppContentProvider.URI_OFFER, FIELDS, null, null, COL_SORT_ORDER + " DESC");
    }

    public Loader<Cursor> getAllCursorLoader() {
        // The loader watches URI_OFFER through the cursor's notification URI, so it reloads after
        // offer inserts, updates and deletes and after task changes.
        return new CursorLoader(context, AppContentProvider.URI_OFFER, FIELDS, null, null, COL_SORT_ORDER + " DESC");
    }

    /**
     * Duplicate package names collapse into one set entry.
     */
    public Set<String> getOffersPackages() {
        Cursor cursor = getAll();

        Set<String> offers = new HashSet<>();
        while (cursor.moveToNext()) {
            offers.add(new Offer(cursor).getPackageName());
        }

        cursor.close();
        return offers;
    }

    public List<Task> getTasks(long offerId) {
        // Tasks come back ordered by _order, with type breaking ties.
        Cursor cursor = context.getContentResolver().query(AppContentProvider.URI_TASK, null, "offer_id = " + offerId, null, "_order ASC, type ASC");

        List<Task> taskList = new ArrayList<>();

        while (cursor.moveToNext()) {
            taskList.add(new Task(cursor));
        }

        cursor.close();
        return taskList;
    }

    public List<Task> getTasks(Offer offer) {
        return getTasks(offer.getId());
    }

    @Override
    public void insert(BaseModel baseModel) {
        context.getContentResolver().insert(AppContentProvider.URI_OFFER, baseModel.getContent(true));
    }

    public long insertOrUpdate(ContentValues values) {
        // Whether the row already exists decides between update and insert; values must contain
        // "_id" for this lookup.
        Offer offer = (Offer) get(values.getAsLong("_id"));

        if (offer != null) {
            // Exclude _id and created_at if update
            if (values.containsKey("_id")) {
                values.remove("_id");
            }

            if (values.containsKey("created_at")) {
                values.remove("created_at");
            }

            // Only updated_at is refreshed, so the row keeps its original created_at.
            values.put("updated_at", DateTimeUtil.getNowDateTime());

            // Returns the number of rows updated; the insert branch returns the new row id or -1,
            // and bulkInsert counts every result other than -1.
            return DatabaseHandler.getInstance(context).getWritableDatabase().update(TABLE_NAME, values, "_id = " + offer.getId(), null);
        } else {
            // New rows get both timestamps, as AppContentProvider.insert gives them.
            values.put("created_at", DateTimeUtil.getNowDateTime());
            values.put("updated_at", DateTimeUtil.getNowDateTime());

            return DatabaseHandler.getInstance(context).getWritableDatabase().insert(TABLE_NAME, null, values);
        }
    }

    @Override
    public void update(BaseModel baseModel) {
        // Sent to the row's own URI, so the provider stamps updated_at and notifies that URI only
        // when a row actually changed.
        context.getContentResolver().update(buildUri(baseModel.getId()), baseModel.getContent(false), null, null);
    }
}
