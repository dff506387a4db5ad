/*
 * Stand-in for Media3's DefaultHttpDataSource (androidx.media3.datasource): a GET of the URI over
 * HttpURLConnection with the factory's timeouts, user agent and request headers. Redirects are
 * followed here (at most 20, across http/https only when allowed); a response that is not 2xx
 * becomes an InvalidResponseCodeException. The body is not read: the stand-in plays nothing.
 */
package datasource;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Sends the GET and checks the status but reads no body; in Media3, open also returns the resource
 * length and the source then serves reads.
 */
public final class HttpSource implements DataSource {
    private static final int MAX_REDIRECTS = 20;

    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final boolean allowCrossProtocolRedirects;
    private final String userAgent;
    private final Map<String, String> headers;
    private volatile HttpURLConnection connection;

    HttpSource(HttpSourceFactory factory) {
        connectTimeoutMs = factory.connectTimeoutMs;
        readTimeoutMs = factory.readTimeoutMs;
        allowCrossProtocolRedirects = factory.allowCrossProtocolRedirects;
        userAgent = factory.userAgent;
        headers = factory.requestProperties.getSnapshot();
    }

    /**
     * Takes a bare URI, not Media3's DataSpec, so no byte range or position is requested.
     */
    @Override
    public void open(Uri uri) throws IOException {
        URL url = new URL(uri.toString());
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            connection = c;
            c.setConnectTimeout(connectTimeoutMs);
            c.setReadTimeout(readTimeoutMs);
            c.setInstanceFollowRedirects(false);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                c.setRequestProperty(header.getKey(), header.getValue());
            }
            if (userAgent != null) c.setRequestProperty("User-Agent", userAgent);
            int code = c.getResponseCode();
            if ((code == 300 || code == 301 || code == 302 || code == 303 || code == 307 || code == 308)
                    && redirects < MAX_REDIRECTS) {
                String location = c.getHeaderField("Location");
                c.disconnect();
                if (location == null) throw new IOException("Null location redirect");
                URL next = new URL(url, location);
                if (!next.getProtocol().equals(url.getProtocol()) && !allowCrossProtocolRedirects) {
                    throw new IOException("Disallowed cross-protocol redirect");
                }
                url = next;
                continue;
            }
            if (code < 200 || code > 299) {
                String message = c.getResponseMessage();
                c.disconnect();
                throw new InvalidResponseCodeException(code, message);
            }
            return;
        }
    }

    @Override
    public void close() {
        HttpURLConnection c = connection;
        connection = null;
        if (c != null) c.disconnect();
    }
}
