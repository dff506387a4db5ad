/*
 * Retries a ChannelRetry.invokeAt attempt: when its done flag is still clear, it sets both flags
 * and calls invokeAt again with attempt + 1, passing otherDone on to the next attempt.
 */
package app.recording;

import java.util.ArrayList;
import java.util.Map;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

public final class RetryTask implements Runnable {
    public final Ref.BooleanRef done;
    public final Ref.BooleanRef otherDone;
    public final Function1 callback;
    public final int attempt;
    public final long timeoutMs;
    public final ArrayList channels;
    public final Map extras;
    public final String tag;

    public RetryTask(Ref.BooleanRef done, Ref.BooleanRef otherDone, int attempt, ArrayList channels, Function1 callback, long timeoutMs, String tag, Map extras) {
        this.done = done;
        this.otherDone = otherDone;
        this.attempt = attempt;
        this.channels = channels;
        this.callback = callback;
        this.timeoutMs = timeoutMs;
        this.tag = tag;
        this.extras = extras;
    }

    @Override
    public void run() {
        // If done is already set when this runs, the task does nothing; setting it here also keeps
        // a second run from retrying again.
        if (!done.element) {
            done.element = true;
            otherDone.element = true;
            // The retry reuses its channels, callback, timeout, tag and extras; only the attempt
            // count grows.
            ChannelRetry.invokeAt(channels, callback, otherDone, timeoutMs, tag, extras, attempt + 1);
        }
    }
}
