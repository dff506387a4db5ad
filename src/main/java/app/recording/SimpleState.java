/*
 * A RecordingAlarms subtype with two shared instances, compared by identity.
 */
package app.recording;

public final class SimpleState extends RecordingAlarms {
    public static final SimpleState PRIMARY = new SimpleState();
    public static final SimpleState SECONDARY = new SimpleState();
}
