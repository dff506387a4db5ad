/*
 * Stand-in for Media3's DefaultDataSource.Factory (androidx.media3.datasource), used for URIs that
 * are not http(s): it opens them through the context's ContentResolver (file, content and
 * android.resource URIs). The HTTP factory it wraps serves http(s) URIs.
 */
package upstream;

import android.content.Context;
import android.net.Uri;

import datasource.DataSource;
import datasource.SourceFactory;

import java.io.IOException;
import java.io.InputStream;

public final class ContextSourceFactory implements SourceFactory {
    private final Context context;
    private final SourceFactory httpFactory;

    public ContextSourceFactory(Context context, SourceFactory httpFactory) {
        this.context = context;
        this.httpFactory = httpFactory;
    }

    @Override
    public DataSource createDataSource() {
        DataSource http = httpFactory.createDataSource();
        return new DataSource() {
            private InputStream stream;

            @Override
            public void open(Uri uri) throws IOException {
                String scheme = uri.getScheme();
                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                    http.open(uri);
                } else {
                    stream = context.getContentResolver().openInputStream(uri);
                }
            }

            @Override
            public void close() {
                http.close();
                try {
                    if (stream != null) stream.close();
                } catch (IOException ignored) {
                    // Nothing was read, so nothing is lost.
                }
                stream = null;
            }
        };
    }
}
