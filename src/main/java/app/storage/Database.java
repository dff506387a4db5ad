/*
 * A closeable database handle with a write-ahead logging switch and its SQLiteDatabase.
 */
package app.storage;

import java.io.Closeable;

import android.database.sqlite.SQLiteDatabase;

public interface Database extends Closeable {
    void setWriteAheadLoggingEnabled(boolean z);

    SQLiteDatabase getSupportDatabase();
}
