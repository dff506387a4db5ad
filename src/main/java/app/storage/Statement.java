/*
 * A closeable statement whose bind methods set one parameter each; bindLong takes the value before
 * the index.
 */
package app.storage;

import java.io.Closeable;

public interface Statement extends Closeable {
    void bindBlob(int i, byte[] bytes);

    void bindDouble(int i, double value);

    void bindLong(long value, int i2);

    void bindNull(int index);

    void bindString(int i, String value);
}
