/*
 * A SelectionState subtype with two shared instances, compared by identity.
 */
package app.recording;

public final class SimpleState extends SelectionState {
    public static final SimpleState PRIMARY = new SimpleState();
    public static final SimpleState SECONDARY = new SimpleState();
}
