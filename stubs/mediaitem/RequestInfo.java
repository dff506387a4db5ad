/*
 * Stand-in for Media3's MediaItem.RequestMetadata (androidx.media3.common): only its empty value is
 * used.
 */
package mediaitem;

public final class RequestInfo {
    public static final RequestInfo EMPTY = new RequestInfo();

    private RequestInfo() {}
}
