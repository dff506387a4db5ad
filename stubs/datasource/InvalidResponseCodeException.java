/*
 * Stand-in for Media3's HttpDataSource.InvalidResponseCodeException (androidx.media3.datasource):
 * an HTTP response whose code is not 2xx.
 */
package datasource;

import java.io.IOException;

public final class InvalidResponseCodeException extends IOException {
    public final int responseCode;

    public InvalidResponseCodeException(int responseCode, String responseMessage) {
        super("Response code: " + responseCode + " " + responseMessage);
        this.responseCode = responseCode;
    }
}
