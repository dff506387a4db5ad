/*
 * An ArmDecision subtype holding a time in milliseconds, with value equality on atMs. hashCode
 * and toString use the same field, so RetryState(5000) prints Retry(atMs=5000) and equals any
 * other RetryState(5000).
 */
package app.recording;

public final class RetryState extends ArmDecision {
    public final long atMs;

    public RetryState(long atMs) {
        this.atMs = atMs;
    }

    @Override // java.lang.Object
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RetryState)) {
            return false;
        }
        RetryState retryState = (RetryState) other;
        if (this.atMs != retryState.atMs) {
            return false;
        }
        return true;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        return Long.hashCode(this.atMs);
    }

    @Override // java.lang.Object
    public final String toString() {
        return ((("Retry(atMs=" + this.atMs) + ")") + "");
    }
}
