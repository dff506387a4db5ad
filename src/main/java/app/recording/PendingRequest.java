/*
 * Mutable holder that pairs a ResultHolder and a map of extras with an optional id and value.
 */
package app.recording;

import java.util.HashMap;

import collections.ResultHolder;

public final class PendingRequest {
    public final ResultHolder result = new ResultHolder();
    public final HashMap extras = new HashMap();
    public Integer id;

    public Object value;
}
