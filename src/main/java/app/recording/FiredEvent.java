/*
 * Immutable pair of an end time and a missed cutoff, both in milliseconds, compared field by
 * field.
 */
package app.recording;

public final class FiredEvent {
    public final long endsAtMs;
    public final long missedCutoffMs;

    public FiredEvent(long endsAtMs, long missedCutoffMs) {
        this.endsAtMs = endsAtMs;
        this.missedCutoffMs = missedCutoffMs;
    }

    public final boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof FiredEvent)) {
                return false;
            } else {
                var firedEvent = (FiredEvent) other;
                if (this.endsAtMs != firedEvent.endsAtMs) {
                    return false;
                } else if (this.missedCutoffMs != firedEvent.missedCutoffMs) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Computes hash(endsAtMs) * 31 + hash(missedCutoffMs). Example: endsAtMs 1 and missedCutoffMs
     * 2 give 1 * 31 + 2 = 33, while swapping them gives 2 * 31 + 1 = 63.
     */
    public final int hashCode() {
        var j = this.endsAtMs;
        int i = Long.hashCode(j) * 31;
        var j2 = this.missedCutoffMs;
        return i + Long.hashCode(j2);
    }

    public final String toString() {
        return "Fired(endsAtMs=" + this.endsAtMs + ", missedCutoffMs=" + this.missedCutoffMs + ")";
    }
}
