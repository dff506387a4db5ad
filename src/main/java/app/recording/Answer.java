/*
 * The one answer of a ChannelRetry walk: some channel said yes, all said no, or a call failed.
 */
package app.recording;

public enum Answer {
    YES,
    NO,
    UNKNOWN
}
