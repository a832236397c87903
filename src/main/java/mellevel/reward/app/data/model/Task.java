/*
 * Holds one task and converts between a cursor row, a task object from the offers reply, and
 * ContentValues. used_time is counted on the device: the reply constructor never reads it, so a
 * task built from a reply starts at 0. setUsedTime is the only way the model's count changes.
 */
package mellevel.reward.app.data.model;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A task of an offer. Status 2 is complete. use_time and used_time are in seconds.
 */
public class Task extends BaseModel {
    /**
     * AppUsageService stops counting use for a task once its status equals this value.
     */
    public static final int STATUS_COMPLETE = 2;

    private long offerId;
    private String name;
    private int type;
    private double amount;
    private int status;
    private String error;
    private String instruction;
    private String url;
    private int sessionTimeout;
    private int useTime;
    private int usedTime;
    private int order;

    /**
     * Reads the row the cursor is on.
     */
    public Task(Cursor cursor) {
        // Every column is required, because getColumnIndexOrThrow throws when one is missing.
        id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        offerId = cursor.getLong(cursor.getColumnIndexOrThrow("offer_id"));
        name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
        type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
        amount = cursor.getDouble(cursor.getColumnIndexOrThrow("amount"));
        status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        error = cursor.getString(cursor.getColumnIndexOrThrow("error"));
        instruction = cursor.getString(cursor.getColumnIndexOrThrow("instruction"));
        url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
        sessionTimeout = cursor.getInt(cursor.getColumnIndexOrThrow("session_timeout"));
        useTime = cursor.getInt(cursor.getColumnIndexOrThrow("use_time"));
        usedTime = cursor.getInt(cursor.getColumnIndexOrThrow("used_time"));
        // The column is "_order", while the reply's key is "order".
        order = cursor.getInt(cursor.getColumnIndexOrThrow("_order"));
    }

    /**
     * Reads a task of an offer in the offers reply.
     */
    public Task(long offerId, JSONObject json) throws JSONException {
        // The offer id comes from the enclosing offer, not from the task object.
        this.offerId = offerId;
        id = json.getLong("id");
        name = json.getString("name");
        type = json.getInt("type");
        amount = json.getDouble("amount");
        // Optional keys: status defaults to 0, session_timeout to 10, and use_time and order to 0.
        // A use time of 0 means AppUsageService never counts the task.
        status = json.optInt("status");
        error = json.optString("error");
        instruction = json.getString("instruction");
        url = json.getString("url");
        sessionTimeout = json.optInt("session_timeout", 10);
        useTime = json.optInt("use_time");
        order = json.optInt("order");
    }

    @Override
    public ContentValues getContent(boolean withId) {
        ContentValues values = new ContentValues();
        if (withId) {
            values.put("_id", id);
        }
        values.put("offer_id", offerId);
        values.put("name", name);
        values.put("type", type);
        values.put("amount", amount);
        values.put("status", status);
        values.put("error", error);
        values.put("instruction", instruction);
        values.put("url", url);
        values.put("session_timeout", sessionTimeout);
        values.put("use_time", useTime);
        // used_time is always written. So TaskDbHandler.update saves the count, and insertOrUpdate
        // has to remove the key to keep the local value.
        values.put("used_time", usedTime);
        values.put("_order", order);
        return values;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public double getAmount() {
        return amount;
    }

    public int getStatus() {
        return status;
    }

    public String getUrl() {
        return url;
    }

    public int getUseTime() {
        return useTime;
    }

    public int getUsedTime() {
        return usedTime;
    }

    /**
     * Changes only the model. The count reaches the table when the task is passed to
     * TaskDbHandler.update.
     */
    public void setUsedTime(int usedTime) {
        this.usedTime = usedTime;
    }
}
