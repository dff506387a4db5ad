/*
 * Stand-in for Media3's HttpDataSource.RequestProperties (androidx.media3.datasource): the default
 * request headers, with a snapshot cached until the next change. Writers change both under the
 * object's monitor.
 */
package upstream;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RequestHeaders {
    public final Map<String, String> properties = new HashMap<>();
    public Map<String, String> snapshot;

    public synchronized Map<String, String> getSnapshot() {
        if (snapshot == null) snapshot = Collections.unmodifiableMap(new HashMap<>(properties));
        return snapshot;
    }
}
