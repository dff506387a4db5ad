/*
 * Source variant with no data, used through the single INSTANCE.
 */
package app.recording;

public final class NoSource extends ShareableSource {
    public static final NoSource INSTANCE = new NoSource();
}
