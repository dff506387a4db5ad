/*
 * Declares one operation that opens a Database from SQLiteDatabase.OpenParams.
 */
package app.storage;

import android.database.sqlite.SQLiteDatabase.OpenParams;

public interface DatabaseOpener {
    Database open(OpenParams config);
}
