/*
 * Signals that no usable signing key exists; callers see this as KEY_MISSING.
 */
package app.recording;

final class KeyUnavailableException extends Exception {
    public KeyUnavailableException() {
    }
}
