/*
 * The companion of RecordingAlarmReceiver. Nothing reads a member of it, so it holds none.
 */
package recording;

public final class RecordingAlarmReceiverCompanion {
}
