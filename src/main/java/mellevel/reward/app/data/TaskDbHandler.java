/*
 * A lazily made shared instance keeps the first context it is given. get and the single-row writes
 * address rows by their backend id. insertOrUpdate merges a reply's values into an existing row,
 * or creates the row with fresh timestamps.
 */
package mellevel.reward.app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import mellevel.reward.app.data.model.BaseModel;
import mellevel.reward.app.data.model.Task;
import mellevel.reward.app.util.DateTimeUtil;

/**
 * Reads and single-row writes go through AppContentProvider so observers are notified.
 * insertOrUpdate writes to the database directly, because it runs inside the provider's bulkInsert
 * transaction.
 */
public class TaskDbHandler extends BaseDbHandler {

    public static final String TABLE_NAME = "task";

    private static TaskDbHandler singleton;
    private Context context;

    public TaskDbHandler(Context context) {
        this.context = context;
    }

    /**
     * Later calls return the first instance, whatever context they pass.
     */
    public static TaskDbHandler getInstance(Context context) {
        if (singleton == null) {
            singleton = new TaskDbHandler(context);
        }

        return singleton;
    }

    // Content URI of a single task
    Uri buildUri(long _id) {
        // For _id 12 this is URI_TASK with "12" appended as the last path segment.
        return AppContentProvider.URI_TASK.buildUpon().appendPath(_id + "").build();
    }

    @Override
    public void delete(BaseModel baseModel) {
        // Deletes through the table URI with an _id selection, not through the row URI that
        // buildUri makes.
        context.getContentResolver().delete(AppContentProvider.URI_TASK, "_id = ?", new String[]{baseModel.getId() + ""});
    }

    @Override
    public BaseModel get(long _id) {
        Cursor cursor = context.getContentResolver().query(buildUri(_id), null, null, null, null);

        // An empty cursor means no task has that id, so null is returned. The cursor is closed on
        // both paths.
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }

        Task task = new Task(cursor);
        cursor.close();
        return task;
    }

    @Override
    public void insert(BaseModel baseModel) {
        // getContent(true) includes _id, so the new row takes the backend id.
        context.getContentResolver().insert(AppContentProvider.URI_TASK, baseModel.getContent(true));
    }

    /**
     * Same rules as OfferDbHandler.insertOrUpdate. An update keeps the local used_time, which the
     * backend does not track.
     */
    public long insertOrUpdate(ContentValues values) {
        // values must carry "_id". getAsLong returns null when the key is absent, and unboxing
        // that null throws.
        Task task = (Task) get(values.getAsLong("_id"));

        if (task != null) {
            // Removing these keys before the update keeps the row's id and creation time, while
            // updated_at is refreshed.
            values.remove("_id");
            values.remove("created_at");
            values.remove("used_time");
            values.put("updated_at", DateTimeUtil.getNowDateTime());

            // This branch returns the number of rows updated. The insert branch returns the new
            // row id, which SQLiteDatabase.insert gives as -1 on failure.
            return DatabaseHandler.getInstance(context).getWritableDatabase().update(TABLE_NAME, values, "_id = ?", new String[]{task.getId() + ""});
        } else {
            values.put("created_at", DateTimeUtil.getNowDateTime());
            values.put("updated_at", DateTimeUtil.getNowDateTime());

            return DatabaseHandler.getInstance(context).getWritableDatabase().insert(TABLE_NAME, null, values);
        }
    }

    @Override
    public void update(BaseModel baseModel) {
        // getContent(false) leaves _id out, so every other column, used_time included, is
        // overwritten from the model.
        context.getContentResolver().update(buildUri(baseModel.getId()), baseModel.getContent(false), null, null);
    }

    public void updateStatus(long taskId, int status) {
        // Only the status column is written, so used_time and the other columns keep their stored
        // values.
        ContentValues values = new ContentValues();
        values.put("status", status);
        context.getContentResolver().update(buildUri(taskId), values, null, null);
    }
}
