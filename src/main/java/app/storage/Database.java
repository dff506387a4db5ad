/*
 * A closeable database handle with a write-ahead logging switch and its SqliteDatabase.
 */
package app.storage;

import java.io.Closeable;

import sqlite.SqliteDatabase;

public interface Database extends Closeable {
    void setWriteAheadLoggingEnabled(boolean z);

    SqliteDatabase getSupportDatabase();
}
