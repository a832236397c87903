/*
 * Stores single string settings in the config table as key-value rows, with the _id column as the
 * key; the database token is the value kept under key 1. Unlike the offer handler, it reads and
 * writes the database directly instead of going through the content provider. Each BaseDbHandler
 * model operation throws UnsupportedOperationException.
 */
package mellevel.reward.app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import mellevel.reward.app.data.model.BaseModel;

import net.sqlcipher.database.SQLiteDatabase;

public class ConfigDbHandler extends BaseDbHandler {
    private final String TAG = ConfigDbHandler.class.getSimpleName();

    private static final String TABLE_NAME = "config";
    private static final String COL_VALUE = "value";
    public static final String CREATE_TABLE = "CREATE TABLE config(value TEXT NOT NULL,_id INTEGER PRIMARY KEY,created_at TIMESTAMP NOT NULL DEFAULT (datetime('now','localtime')),updated_at TIMESTAMP NOT NULL DEFAULT (datetime('now','localtime')))";

    /**
     * Row id under which the database token is stored.
     */
    private long KEY_DB_TOKEN = 1;

    /**
     * Created on the first getInstance call; the context passed then is kept, and contexts passed
     * later are ignored.
     */
    private static ConfigDbHandler singleton;
    private Context context;

    private ConfigDbHandler(Context context) {
        this.context = context;
    }

    public static ConfigDbHandler getInstance(Context context) {
        if (singleton == null) {
            singleton = new ConfigDbHandler(context);
        }

        return singleton;
    }

    private String getValue(long key) {
        SQLiteDatabase db = DatabaseHandler.getInstance(context).getReadableDatabase();
        Cursor cursor = db.query(TABLE_NAME, new String[]{COL_VALUE},
                "_id = ?", new String[]{key + ""}, null, null, null);

        // A key with no row gives null, which setValue reads as "no row yet".
        if (!cursor.moveToFirst() || cursor.getCount() == 0) {
            cursor.close();
            return null;
        }

        String value = cursor.getString(cursor.getColumnIndex(COL_VALUE));
        cursor.close();
        return value;
    }

    private void setValue(long key, String value) {
        SQLiteDatabase db = DatabaseHandler.getInstance(context).getWritableDatabase();

        // Reads first to choose between insert and update: a key already present is updated in
        // place, and a new key is inserted with its explicit _id.
        String oldValue = getValue(key);

        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", key);
        contentValues.put(COL_VALUE, value);

        if (oldValue == null) {
            db.insert(TABLE_NAME, null, contentValues);
        } else {
            db.update(TABLE_NAME, contentValues, "_id = ?", new String[]{key + ""});
        }
    }

    public String getDbToken() {
        return getValue(KEY_DB_TOKEN);
    }

    public void setDbToken(String token) {
        setValue(KEY_DB_TOKEN, token);
    }

    @Override
    public void delete(BaseModel baseModel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public BaseModel get(long _id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void insert(BaseModel baseModel) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void update(BaseModel baseModel) {
        throw new UnsupportedOperationException();
    }
}
