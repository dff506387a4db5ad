/*
 * Receives the reply to one channel call during a ChannelRetry walk and passes it, with the walk
 * state captured when the call was sent, to ChannelRetry.finishOne. A success carrying
 * Boolean.TRUE becomes YES, and any other success value becomes NO. An error or notImplemented
 * passes a null answer, which finishOne counts as a failed call before it moves to the next
 * channel.
 */
package app.recording;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Map;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class RetryResult implements MethodChannel.Result {
    /**
     * The per-call flag that finishOne sets on first completion, so a second completion for the
     * same call is ignored.
     */
    public final Ref.BooleanRef doneFlag;
    public final RetryTask timeout;
    public final Function1 callback;
    public final Ref.BooleanRef outerDone;
    public final int index;
    public final ArrayList channels;
    public final long timeoutMs;
    public final String method;
    public final Map arguments;

    public RetryResult(Ref.BooleanRef doneFlag, RetryTask timeout, Function1 callback, Ref.BooleanRef outerDone, int index, ArrayList channels, long timeoutMs, String method, Map arguments) {
        this.doneFlag = doneFlag;
        this.timeout = timeout;
        this.callback = callback;
        this.outerDone = outerDone;
        this.index = index;
        this.channels = channels;
        this.timeoutMs = timeoutMs;
        this.method = method;
        this.arguments = arguments;
    }

    @Override
    public final void success(Object object) {
        // Only the exact Boolean.TRUE counts, so null, false or a string "true" all give NO.
        boolean bl = Intrinsics.areEqual(object, Boolean.TRUE);
        Answer answer = bl ? Answer.YES : Answer.NO;
        ChannelRetry.finishOne(this.doneFlag, this.timeout, this.callback, this.outerDone, this.index, this.channels, this.timeoutMs, this.method, this.arguments, answer);
    }

    @Override
    public final void notImplemented() {
        Map map = this.arguments;
        ChannelRetry.finishOne(this.doneFlag, this.timeout, this.callback, this.outerDone, this.index, this.channels, this.timeoutMs, this.method, map, null);
    }

    @Override
    public final void error(String code, String message, Object details) {
        Intrinsics.checkNotNullParameter(code, "code");
        Map map = this.arguments;
        ChannelRetry.finishOne(this.doneFlag, this.timeout, this.callback, this.outerDone, this.index, this.channels, this.timeoutMs, this.method, map, null);
    }
}
