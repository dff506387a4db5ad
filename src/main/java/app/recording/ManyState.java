/*
 * A SelectionState subtype carrying a count, with value equality: two ManyState objects are equal
 * exactly when their counts match. hashCode and toString both follow the count, so a count of 3
 * prints as Many(count=3).
 */
package app.recording;

public final class ManyState extends SelectionState {
    public final int count;

    public ManyState(int count) {
        this.count = count;
    }

    @Override // java.lang.Object
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ManyState)) {
            return false;
        }
        ManyState manyState = (ManyState) other;
        if (this.count != manyState.count) {
            return false;
        }
        return true;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        return Integer.hashCode(this.count);
    }

    @Override // java.lang.Object
    public final String toString() {
        return "Many(count=" + this.count + ")";
    }
}
