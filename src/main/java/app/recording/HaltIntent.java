/*
 * What a halt request asks of a recording; HaltIntentMap relies on this order.
 */
package app.recording;

public enum HaltIntent {
    STOP,
    CANCEL
}
