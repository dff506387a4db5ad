/*
 * Why RecordingAlarms.armRecording was asked to arm: a refused foreground start, or anything else.
 */
package app.recording;

public enum ArmReason {
    FOREGROUND_REFUSED,
    UNRELATED
}
