/*
 * Stand-in for Media3's MediaMetadata (androidx.media3.common): only its empty value is used.
 */
package mediaitem;

public final class MediaInfo {
    public static final MediaInfo EMPTY = new MediaInfo();

    private MediaInfo() {}
}
