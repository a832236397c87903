/*
 * Stand-in for SQLCipher's SQLiteOpenHelper (stubs/, see README): opens the database with the
 * given passphrase through the SQLiteDatabase stand-in, then creates or upgrades it to the version.
 * The handle is kept and handed out again until close().
 */
package net.sqlcipher.database;

import android.content.Context;

public abstract class SQLiteOpenHelper {
    private final Context context;
    private final String name;
    private final android.database.sqlite.SQLiteDatabase.CursorFactory factory;
    private final int version;
    private SQLiteDatabase database;

    public SQLiteOpenHelper(Context context, String name,
                            android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version) {
        this.context = context;
        this.name = name;
        this.factory = factory;
        this.version = version;
    }

    public synchronized SQLiteDatabase getWritableDatabase(String passphrase) {
        if (database != null && database.db.isOpen()) return database;
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(name), passphrase, factory);
        int current = db.getVersion();
        if (current != version) {
            db.beginTransaction();
            try {
                if (current == 0) onCreate(db);
                else onUpgrade(db, current, version);
                db.setVersion(version);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        database = db;
        return db;
    }

    public synchronized SQLiteDatabase getReadableDatabase(String passphrase) {
        // Always the writable handle: unlike the library's helper, no read-only open is tried when
        // opening for writing fails.
        return getWritableDatabase(passphrase);
    }

    public synchronized void close() {
        if (database != null) database.close();
        database = null;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
