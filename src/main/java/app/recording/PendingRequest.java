/*
 * Mutable holder that pairs a queue and a map of extras with an optional id and value.
 */
package app.recording;

import java.util.HashMap;

import kotlin.collections.ArrayDeque;

public final class PendingRequest {
    public final ArrayDeque result = new ArrayDeque();
    public final HashMap extras = new HashMap();
    public Integer id;

    public Object value;
}
