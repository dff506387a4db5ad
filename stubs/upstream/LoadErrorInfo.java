/*
 * Stand-in for Media3's LoadErrorHandlingPolicy.LoadErrorInfo (androidx.media3.exoplayer.upstream):
 * the error of one failed load and how many times in a row that load has failed.
 */
package upstream;

import java.io.IOException;

public final class LoadErrorInfo {
    public final IOException exception;
    public final int errorCount;

    public LoadErrorInfo(IOException exception, int errorCount) {
        this.exception = exception;
        this.errorCount = errorCount;
    }
}
