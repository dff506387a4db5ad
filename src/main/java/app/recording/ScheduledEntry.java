/*
 * Immutable value holding an id and three millisecond times; equals compares all four fields and
 * hashCode draws on all four, so equal entries hash alike.
 */
package app.recording;

public final class ScheduledEntry {
    public final int id;
    public final long fireAtMs;
    public final long endsAtMs;
    public final long missedCutoffMs;

    public ScheduledEntry(int id, long fireAtMs, long endsAtMs, long missedCutoffMs) {
        this.id = id;
        this.fireAtMs = fireAtMs;
        this.endsAtMs = endsAtMs;
        this.missedCutoffMs = missedCutoffMs;
    }

    /**
     * Identity short-circuits to true; any other type, including null, is unequal.
     */
    public final boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof ScheduledEntry)) {
                return false;
            } else {
                var scheduledEntry = (ScheduledEntry) other;
                if (this.id != scheduledEntry.id) {
                    return false;
                } else if (this.fireAtMs != scheduledEntry.fireAtMs) {
                    return false;
                } else if (this.endsAtMs != scheduledEntry.endsAtMs) {
                    return false;
                } else if (this.missedCutoffMs != scheduledEntry.missedCutoffMs) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Starts from the id's hash times 31, folds fireAtMs and then endsAtMs in through
     * a hash step with multiplier 31, and adds the hash of missedCutoffMs last without a
     * further multiplication; changing the field order changes the result.
     */
    public final int hashCode() {
        int i = Integer.hashCode(this.id) * 31;
        int withFireAt = (i + Long.hashCode(this.fireAtMs)) * 31;
        int withEndsAt = (withFireAt + Long.hashCode(this.endsAtMs)) * 31;
        return Long.hashCode(this.missedCutoffMs) + withEndsAt;
    }

    public final String toString() {
        return "Entry(id=" + this.id + ", fireAtMs=" + this.fireAtMs + ", endsAtMs=" + this.endsAtMs + ", missedCutoffMs=" + this.missedCutoffMs + ")";
    }
}
