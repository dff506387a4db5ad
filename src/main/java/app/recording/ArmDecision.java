/*
 * What RecordingAlarms.armRecording decides: retry at a time (RetryState) or do not arm (NoArm).
 */
package app.recording;

public abstract sealed class ArmDecision permits RetryState, NoArm {
}
