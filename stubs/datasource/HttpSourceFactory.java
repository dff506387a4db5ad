/*
 * Stand-in for Media3's DefaultHttpDataSource.Factory (androidx.media3.datasource): the settings
 * each HttpSource it makes is opened with. Defaults are Media3's (8 s timeouts, no user agent of
 * its own, no cross-protocol redirects).
 */
package datasource;

import upstream.RequestHeaders;

public final class HttpSourceFactory implements SourceFactory {
    public int connectTimeoutMs = 8_000;
    public int readTimeoutMs = 8_000;
    public boolean allowCrossProtocolRedirects;
    /** Keeps a POST on a 302 redirect; the stand-in only sends GET, so it changes nothing here. */
    public boolean keepPostFor302Redirects;
    public String userAgent;
    public final RequestHeaders requestProperties = new RequestHeaders();

    @Override
    public DataSource createDataSource() {
        return new HttpSource(this);
    }
}
