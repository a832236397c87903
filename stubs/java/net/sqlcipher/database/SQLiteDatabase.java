/*
 * Stand-in for SQLCipher's SQLiteDatabase (stubs/, see README): SQLCipher's native library loads
 * only on Android devices, so the work is handed on to Android's own android.database.sqlite.
 * The file is not encrypted, but the passphrase still guards it: a hash of the passphrase it was
 * created with is kept in the file's application_id, and opening it with another passphrase throws
 * SQLiteException. Each open gives a handle of its own, as SQLCipher's does.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.File;

public class SQLiteDatabase {
    final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public static void loadLibs(Context context) {
        // Nothing to load: Android's SQLite is already there.
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String passphrase,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory) {
        boolean existed = file.length() > 0;
        file.getParentFile().mkdirs();
        android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, factory);
        if (!existed) db.execSQL("PRAGMA application_id = " + passphrase.hashCode());
        if (db.compileStatement("PRAGMA application_id").simpleQueryForLong() != passphrase.hashCode()) {
            db.close();
            throw new SQLiteException("file is not a database: wrong passphrase for " + file);
        }
        return new SQLiteDatabase(db);
    }

    public void close() {
        db.close();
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
