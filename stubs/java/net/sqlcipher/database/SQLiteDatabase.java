/*
 * Stand-in for SQLCipher's SQLiteDatabase (stubs/, see README): SQLCipher's native library loads
 * only on Android devices, so the work is handed on to Android's own android.database.sqlite.
 * The file is not encrypted, but the passphrase still guards it: a hash of the passphrase it was
 * created with is kept in the file's application_id, and opening it with another passphrase throws
 * SQLiteException. One handle is kept open per file, as SQLCipher's helper keeps one.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SQLiteDatabase {
    private static final Map<String, SQLiteDatabase> open = new HashMap<>();

    private final android.database.sqlite.SQLiteDatabase db;
    private final String passphrase;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db, String passphrase) {
        this.db = db;
        this.passphrase = passphrase;
    }

    public static void loadLibs(Context context) {
        // Nothing to load: Android's SQLite is already there.
    }

    /** Opens the file anew, replacing any handle kept for it (the file may have been deleted). */
    public static synchronized SQLiteDatabase openOrCreateDatabase(File file, String passphrase,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory) {
        SQLiteDatabase old = open.remove(file.getPath());
        if (old != null) old.db.close();
        return open(file, passphrase, factory);
    }

    /** The handle kept for this file, opened with this passphrase if none is kept yet. */
    static synchronized SQLiteDatabase open(File file, String passphrase,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory) {
        SQLiteDatabase kept = open.get(file.getPath());
        if (kept == null || !kept.db.isOpen()) {
            boolean existed = file.length() > 0;
            file.getParentFile().mkdirs();
            android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, factory);
            if (!existed) db.execSQL("PRAGMA application_id = " + passphrase.hashCode());
            kept = new SQLiteDatabase(db, passphrase);
            open.put(file.getPath(), kept);
        }
        if (kept.db.compileStatement("PRAGMA application_id").simpleQueryForLong() != passphrase.hashCode()) {
            kept.db.close();
            open.remove(file.getPath());
            throw new SQLiteException("file is not a database: wrong passphrase for " + file);
        }
        return kept;
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                        String groupBy, String having, String orderBy) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }
}
