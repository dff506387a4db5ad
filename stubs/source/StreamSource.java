/*
 * Stand-in for Media3's MediaSource (androidx.media3.exoplayer.source) with the loader under it.
 * It plays nothing: prepare opens the item's URI through a fresh data source, and after a failed
 * open asks the load-error policy for a retry delay. C.TIME_UNSET ends the load with that error;
 * otherwise it waits the delay and opens again, giving up after 3 retries (Media3's default
 * minimum retry count). release cancels an open under way and any later retry.
 */
package source;

import android.net.Uri;

import datasource.DataSource;
import datasource.SourceFactory;

import java.io.IOException;
import java.io.InterruptedIOException;

import upstream.DefaultLoadErrorPolicy;
import upstream.LoadErrorInfo;

public final class StreamSource {
    private static final long TIME_UNSET = -9223372036854775807L;
    private static final int MAX_RETRIES = 3;

    private final Uri uri;
    private final SourceFactory sourceFactory;
    private final DefaultLoadErrorPolicy loadErrorPolicy;
    private volatile DataSource current;
    private volatile boolean released;

    StreamSource(Uri uri, SourceFactory sourceFactory, DefaultLoadErrorPolicy loadErrorPolicy) {
        this.uri = uri;
        this.sourceFactory = sourceFactory;
        this.loadErrorPolicy = loadErrorPolicy;
    }

    /** Blocks until the URI opened (returns) or the load failed for good (throws its last error). */
    public void prepare() throws IOException {
        for (int errorCount = 1; ; errorCount++) {
            DataSource dataSource = sourceFactory.createDataSource();
            current = dataSource;
            try {
                if (released) throw new InterruptedIOException("released");
                dataSource.open(uri);
                return;
            } catch (IOException e) {
                if (released) throw e;
                long delayMs = loadErrorPolicy.getRetryDelayMsFor(new LoadErrorInfo(e, errorCount));
                if (delayMs == TIME_UNSET || errorCount > MAX_RETRIES) throw e;
                await(delayMs);
            } finally {
                dataSource.close();
            }
        }
    }

    public void release() {
        released = true;
        synchronized (this) {
            notifyAll();
        }
        DataSource dataSource = current;
        if (dataSource != null) dataSource.close();
    }

    private synchronized void await(long delayMs) throws InterruptedIOException {
        long end = System.nanoTime() + delayMs * 1_000_000L;
        try {
            for (long left = delayMs; left > 0 && !released; left = (end - System.nanoTime()) / 1_000_000L) {
                wait(Math.min(left, 10L)); // short slices see a clock that jumps, as the start's does
            }
        } catch (InterruptedException e) {
            throw new InterruptedIOException("interrupted");
        }
    }
}
