/*
 * The companion of RecordingForegroundService. Its callers only take it to build the service's
 * intents, so it holds no members.
 */
package app.recording;

public final class ServiceCompanion {
}
