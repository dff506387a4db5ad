/*
 * The recording ids a capture controller knows: pending holds ids queued before the flush in
 * arrival order, active the ids already handed on, and deferred tells whether the flush has run.
 */
package state;

import java.util.HashSet;
import java.util.LinkedHashSet;

public final class PendingSets {
    public final LinkedHashSet<Integer> pending = new LinkedHashSet<>();
    public final HashSet<Integer> active = new HashSet<>();
    public boolean deferred;
}
