/*
 * Stand-in for Media3's DefaultLoadErrorHandlingPolicy (androidx.media3.exoplayer.upstream): a
 * missing file is not retried (C.TIME_UNSET); any other error is retried after
 * (errorCount - 1) seconds, at most 5 s.
 */
package upstream;

import java.io.FileNotFoundException;

public class DefaultLoadErrorPolicy {
    public long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo) {
        if (loadErrorInfo.exception instanceof FileNotFoundException) return -9223372036854775807L;
        return Math.min((loadErrorInfo.errorCount - 1) * 1000L, 5000L);
    }

    public void onLoadTaskConcluded(long loadTaskId) {}
}
