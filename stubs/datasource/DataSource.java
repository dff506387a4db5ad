/*
 * Stand-in for Media3's DataSource (androidx.media3.datasource): opens one resource by URI and
 * closes it again. close may be called from another thread to cancel an open.
 */
package datasource;

import android.net.Uri;

import java.io.IOException;

public interface DataSource {
    void open(Uri uri) throws IOException;

    void close();
}
