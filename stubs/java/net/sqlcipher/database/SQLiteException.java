/*
 * Stand-in for SQLCipher's SQLiteException (stubs/, see README): SQLCipher's native library
 * loads only on Android devices. Thrown when a database cannot be opened with the given passphrase.
 */
package net.sqlcipher.database;

public class SQLiteException extends android.database.SQLException {
    public SQLiteException(String message) {
        super(message);
    }
}
