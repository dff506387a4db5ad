/*
 * Whether a recording owns a socket (or, in SocketAnswerCallback, whether its holder is owned).
 */
package app.recording;

public enum OwnerState {
    YES,
    NO,
    UNKNOWN
}
