/*
 * Source variant for a network URL; equality goes through Intrinsics.areEqual on url and hashCode uses url's
 * hash, so instances with the same URL string match as keys.
 */
package app.recording;

import kotlin.jvm.internal.Intrinsics;

public final class NetworkSource extends ShareableSource {
    public final String url;

    public NetworkSource(String url) {
        this.url = url;
    }

    public final boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof NetworkSource)) {
                return false;
            } else {
                var networkSource = (NetworkSource) other;
                if (!Intrinsics.areEqual(this.url, networkSource.url)) {
                    return false;
                }
            }
        }
        return true;
    }

    public final int hashCode() {
        // Throws NullPointerException if url is null.
        return this.url.hashCode();
    }

    public final String toString() {
        return "Network(url=" + this.url + ")";
    }
}
