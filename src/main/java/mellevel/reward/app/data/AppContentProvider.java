/*
 * Exposes the offer and task tables as a content provider under one authority, mapping each URI to
 * a whole table or to one row by numeric id and running the SQL on the encrypted database that
 * DatabaseHandler opens. Bulk inserts go row by row through the table handlers' insertOrUpdate
 * inside one transaction, while insert, update, delete and query work on the database directly.
 * Task changes also notify URI_OFFER, so observers of the offer list refresh when tasks change.
 * Inserts stamp created_at and updated_at, and updates stamp updated_at.
 */
package mellevel.reward.app.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.text.TextUtils;

import mellevel.reward.app.app.MyApplication;
import mellevel.reward.app.util.DateTimeUtil;

import net.sqlcipher.database.SQLiteDatabase;

public class AppContentProvider extends ContentProvider {

    /**
     * Codes returned by uriMatcher: the ALL codes match "<authority>/<table>" and the SINGLE codes
     * match "<authority>/<table>/<number>".
     */
    private final int OFFER_ALL = 1;
    private final int OFFER_SINGLE = 2;
    private final int TASK_ALL = 3;
    private final int TASK_SINGLE = 4;
    private final UriMatcher uriMatcher;
    private String TAG;
    private static final String SCHEME = "content://";

    private static final String AUTHORITY = "mellevel.reward.app.provider";

    private static final String OFFER_SCHEMA = SCHEME + AUTHORITY + '/' + OfferDbHandler.TABLE_NAME;
    private static final String TASK_SCHEMA = SCHEME + AUTHORITY + '/' + TaskDbHandler.TABLE_NAME;

    /**
     * Public URIs built from the scheme, the authority and the table name; the table handlers and
     * loaders query and observe these.
     */
    public static final Uri URI_OFFER = Uri.parse(OFFER_SCHEMA);
    public static final Uri URI_TASK = Uri.parse(TASK_SCHEMA);

    public AppContentProvider() {
        this.uriMatcher = buildUriMatcher();
        this.TAG = AppContentProvider.class.getSimpleName();
    }

    private UriMatcher buildUriMatcher() {
        UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI(AUTHORITY, OfferDbHandler.TABLE_NAME, OFFER_ALL);
        // "#" matches only a numeric segment, so "offer/12" gives OFFER_SINGLE while "offer/abc"
        // gives NO_MATCH.
        uriMatcher.addURI(AUTHORITY, OfferDbHandler.TABLE_NAME + "/#", OFFER_SINGLE);
        uriMatcher.addURI(AUTHORITY, TaskDbHandler.TABLE_NAME, TASK_ALL);
        uriMatcher.addURI(AUTHORITY, TaskDbHandler.TABLE_NAME + "/#", TASK_SINGLE);

        return uriMatcher;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // The transaction is opened on this handle, and the handlers' insertOrUpdate calls get
        // their database from the same DatabaseHandler singleton.
        final SQLiteDatabase db = DatabaseHandler.getInstance(getContext()).getWritableDatabase();
        int returnValue = 0;
        boolean notifyOffer = false;
        switch (uriMatcher.match(uri)) {
            case OFFER_ALL:
                db.beginTransaction();
                try {
                    for (ContentValues value : values) {
                        // Count only rows that were stored
                        if (-1 != OfferDbHandler.getInstance(getContext()).insertOrUpdate(value)) {
                            returnValue++;
                        }
                    }
                    // Success is marked only after the loop, so an exception from any row makes
                    // endTransaction roll back the whole batch.
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                break;
            case TASK_ALL: // Handle Task
                db.beginTransaction();
                try {
                    for (ContentValues value : values) {
                        // Count only rows that were stored
                        if (-1 != TaskDbHandler.getInstance(getContext()).insertOrUpdate(value)) {
                            returnValue++;
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }

                // Task rows change what the offer screens show, so URI_OFFER is notified after the
                // task URI.
                notifyOffer = true;
                break;
            default:
                // Let super handle it
                return super.bulkInsert(uri, values);
        }

        // One notification per batch, sent even when returnValue is 0.
        getContext().getContentResolver().notifyChange(uri, null);

        if (notifyOffer) {
            getContext().getContentResolver().notifyChange(URI_OFFER, null);
        }

        return returnValue;
    }

    @Override
    public int delete(Uri uri, String whereClause, String[] whereArgs) {
        final SQLiteDatabase db = DatabaseHandler.getInstance(getContext()).getWritableDatabase();
        int deleted;
        // Only whole-table URIs are accepted here, so the rows to delete are chosen by whereClause
        // alone, for example "_id = 5".
        switch (uriMatcher.match(uri)) {
            case OFFER_ALL:
                deleted = db.delete(OfferDbHandler.TABLE_NAME, whereClause, whereArgs);
                break;
            case TASK_ALL: // Handle task
                deleted = db.delete(TaskDbHandler.TABLE_NAME, whereClause, whereArgs);
                // Notify offer
                if (!(whereClause != null && deleted == 0)) {
                    getContext().getContentResolver().notifyChange(URI_OFFER, null);
                }
                break;
            default:
                throw new UnsupportedOperationException("Unknown Uri : " + uri);
        }

        // Notify when rows were deleted or the whole table was cleared
        if (!(whereClause != null && deleted == 0)) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return deleted;
    }

    @Override
    public String getType(Uri uri) {
        // Builds MIME types such as "vnd.android.cursor.dir/mellevel.reward.app.provider.offer"
        // for a table and ".item/" types for one row.
        String rowContentTypeBase = "vnd.android.cursor.";
        String rowTypeBase = "mellevel.reward.app.provider.";

        switch (uriMatcher.match(uri)) {
            case OFFER_ALL:
                return rowContentTypeBase + "dir/" + rowTypeBase + OfferDbHandler.TABLE_NAME;
            case OFFER_SINGLE:
                return rowContentTypeBase + "item/" + rowTypeBase + OfferDbHandler.TABLE_NAME;
            case TASK_ALL: // Handle Task
                return rowContentTypeBase + "dir/" + rowTypeBase + TaskDbHandler.TABLE_NAME;
            case TASK_SINGLE: // Handle Task
                return rowContentTypeBase + "item/" + rowTypeBase + TaskDbHandler.TABLE_NAME;
            default:
                throw new UnsupportedOperationException("Unknown Uri : " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final SQLiteDatabase db = DatabaseHandler.getInstance(getContext()).getWritableDatabase();

        // The timestamps are written into the caller's ContentValues object and replace any
        // timestamps the caller put there.
        values.put("created_at", DateTimeUtil.getNowDateTime());
        values.put("updated_at", DateTimeUtil.getNowDateTime());

        Uri retUri = null;
        long id;

        switch (uriMatcher.match(uri)) {
            case OFFER_ALL:
                id = db.insert(OfferDbHandler.TABLE_NAME, null, values);
                // Any id not above zero, including the -1 that insert returns on failure, is
                // turned into an SQLException.
                if (id > 0) {
                    retUri = ContentUris.withAppendedId(URI_OFFER, id);
                } else {
                    throw new SQLException("Failed to insert row : " + uri);
                }
                break;
            case TASK_ALL: // Handle task
                id = db.insert(TaskDbHandler.TABLE_NAME, null, values);
                if (id > 0) {
                    retUri = ContentUris.withAppendedId(URI_TASK, id);
                } else {
                    throw new SQLException("Failed to insert row : " + uri);
                }

                // Notify Offer
                getContext().getContentResolver().notifyChange(URI_OFFER, null);

                break;
            default:
                throw new UnsupportedOperationException("Unknown Uri : " + uri);
        }

        getContext().getContentResolver().notifyChange(retUri, null);
        return retUri;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String sel, String[] selectionArgs, String sortOrder) {
        final SQLiteDatabase db = DatabaseHandler.getInstance(getContext()).getReadableDatabase();
        Cursor cursor;
        switch (uriMatcher.match(uri)) {
            case OFFER_ALL:
                cursor = db.query(OfferDbHandler.TABLE_NAME, projection, sel, selectionArgs, null, null, sortOrder);
                break;
            case OFFER_SINGLE:
                // The id is the second path segment, so "offer/7" gives "_id = 7"; for single rows
                // the caller's selection, arguments and sort order are ignored.
                cursor = db.query(OfferDbHandler.TABLE_NAME, projection, "_id = " + uri.getPathSegments().get(1), null, null, null, null);
                break;
            case TASK_ALL: // Handle task
                cursor = db.query(TaskDbHandler.TABLE_NAME, projection, sel, selectionArgs, null, null, sortOrder);
                break;
            case TASK_SINGLE: // Handle task
                cursor = db.query(TaskDbHandler.TABLE_NAME, projection, "_id = " + uri.getPathSegments().get(1), null, null, null, null);
                break;
            default:
                throw new UnsupportedOperationException("Unknown Uri : " + uri);
        }

        // Registering the query URI lets a CursorLoader reload when notifyChange is called for
        // that URI, such as the URI_OFFER notifications sent on task changes.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String whereClause, String[] whereArgs) {
        final SQLiteDatabase db = DatabaseHandler.getInstance(getContext()).getWritableDatabase();
        int updated = 0;
        boolean notifyOffer = false;

        // Stamped before the URI is matched, so every accepted update also sets updated_at on the
        // rows it changes.
        contentValues.put("updated_at", DateTimeUtil.getNowDateTime());

        String tableName;
        switch (uriMatcher.match(uri)) {
            case TASK_SINGLE: // Handle Task
                tableName = TaskDbHandler.TABLE_NAME;
                String idTask = uri.getPathSegments().get(1);
                // The row id is combined with any caller clause; id 3 with "status = 1" gives
                // "_id=3 AND (status = 1)".
                whereClause = "_id=" + idTask
                        + (!TextUtils.isEmpty(whereClause) ? " AND (" + whereClause + ')' : "");
                notifyOffer = true;
                break;
            case OFFER_SINGLE:
                tableName = OfferDbHandler.TABLE_NAME;
                String idOffer = uri.getPathSegments().get(1);
                whereClause = "_id=" + idOffer
                        + (!TextUtils.isEmpty(whereClause) ? " AND (" + whereClause + ')' : "");
                break;
            case TASK_ALL: // Handle Task
                tableName = TaskDbHandler.TABLE_NAME;
                notifyOffer = true;
                break;
            case OFFER_ALL:
                tableName = OfferDbHandler.TABLE_NAME;
                break;
            default:
                throw new UnsupportedOperationException("Unknown Uri : " + uri);
        }

        // Database errors go to MyApplication's trackException and are not rethrown; updated stays
        // 0, so no notification is sent for the URI.
        try {
            updated = db.update(tableName, contentValues, whereClause, whereArgs);
        } catch (Exception e) {
            MyApplication.getInstance().trackException(e);
        }


        if (updated > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        // URI_OFFER is notified for task updates even when no row changed.
        if (notifyOffer) {
            getContext().getContentResolver().notifyChange(URI_OFFER, null);
        }

        return updated;
    }
}
