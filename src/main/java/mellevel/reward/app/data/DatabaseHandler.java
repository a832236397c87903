/*
 * Owns the single SQLCipher database that holds the offer, task and config tables, opened with a
 * passphrase made of a fixed prefix and the UUID from the app's preference manager. If opening
 * throws SQLiteException, the file is deleted, rebuilt empty with the current schema, and opening
 * is retried. Schema upgrades drop and recreate every table.
 */
package mellevel.reward.app.data;

import android.content.Context;

import mellevel.reward.app.app.AppConfig;
import mellevel.reward.app.app.MyApplication;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

public class DatabaseHandler extends SQLiteOpenHelper {

    private final Context context;

    /**
     * Shared by the provider and the table handlers; created on the first getInstance call, and
     * later contexts are ignored.
     */
    private static DatabaseHandler singleton;

    private String TAG;

    public DatabaseHandler(Context context) {
        super(context, AppConfig.DATABASE_NAME, null, AppConfig.DATABASE_VERSION);

        // The native SQLCipher libraries must be loaded before any database is opened.
        SQLiteDatabase.loadLibs(context);

        this.context = context;
        this.TAG = DatabaseHandler.class.getSimpleName();
    }

    public static DatabaseHandler getInstance(Context context) {
        if (singleton == null) {
            singleton = new DatabaseHandler(context);
        }

        return singleton;
    }

    public void deleteAndCreateNewDatabase() {
        // The helper's own handle is closed first, so it reopens the new file and not the deleted one.
        close();
        SQLiteDatabase.loadLibs(this.context);
        File databaseFile = this.context.getDatabasePath(AppConfig.DATABASE_NAME);
        //noinspection ResultOfMethodCallIgnored
        databaseFile.mkdirs();
        //noinspection ResultOfMethodCallIgnored
        databaseFile.delete();
        // Opening creates a new empty file at the path; setting its version to DATABASE_VERSION
        // before onCreate means the helper treats it as current on the next open and calls neither
        // onCreate nor onUpgrade.
        SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(databaseFile, "DB_KEY_PLACEHOLDER" + MyApplication.getInstance().getPrefManager().getUUID(), null);
        database.setVersion(AppConfig.DATABASE_VERSION);
        this.onCreate(database);
        database.close();
    }

    public synchronized SQLiteDatabase getReadableDatabase() {
        try {
            return super.getReadableDatabase("DB_KEY_PLACEHOLDER" + MyApplication.getInstance().getPrefManager().getUUID());
        } catch (SQLiteException e) {
            deleteAndCreateNewDatabase();
            // The rebuilt file was created with the same passphrase expression, so the retry can
            // open it.
            return getReadableDatabase();
        }
    }

    public synchronized SQLiteDatabase getWritableDatabase() {
        try {
            return super.getWritableDatabase("DB_KEY_PLACEHOLDER" + MyApplication.getInstance().getPrefManager().getUUID());
        } catch (SQLiteException e) {
            deleteAndCreateNewDatabase();
            return getWritableDatabase();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(OfferDbHandler.CREATE_TABLE);
        // Each task row's offer_id names an offer row; OfferDbHandler.delete removes an offer
        // together with its tasks.
        db.execSQL("CREATE TABLE task(offer_id INTEGER NOT NULL,name TEXT NOT NULL,type INTEGER NOT NULL,amount REAL NOT NULL,status INTEGER DEFAULT 0,error TEXT,instruction TEXT NOT NULL,url TEXT NOT NULL,session_timeout INTEGER DEFAULT 10,session_start_time DATETIME,use_time INTEGER DEFAULT 0,used_time INTEGER DEFAULT 0,_order INTEGER DEFAULT 0,_id INTEGER PRIMARY KEY,created_at TIMESTAMP NOT NULL DEFAULT (datetime('now','localtime')),updated_at TIMESTAMP NOT NULL DEFAULT (datetime('now','localtime')))");
        db.execSQL(ConfigDbHandler.CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades do not migrate data. Every table is dropped and created again at
        // AppConfig.DATABASE_VERSION, in the database the helper has open.
        db.execSQL("DROP TABLE IF EXISTS offer");
        db.execSQL("DROP TABLE IF EXISTS task");
        db.execSQL("DROP TABLE IF EXISTS config");
        onCreate(db);
    }
}
