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

    public RetryResult(Ref.BooleanRef callState, RetryTask timeoutTask, Function1 function1, Ref.BooleanRef callState2, int n, ArrayList arrayList, long l, String string, Map map) {
        this.doneFlag = callState;
        this.timeout = timeoutTask;
        this.callback = function1;
        this.outerDone = callState2;
        this.index = n;
        this.channels = arrayList;
        this.timeoutMs = l;
        this.method = string;
        this.arguments = map;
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
    public final void error(String string, String string2, Object object) {
        Intrinsics.checkNotNullParameter(string, "code");
        Map map = this.arguments;
        ChannelRetry.finishOne(this.doneFlag, this.timeout, this.callback, this.outerDone, this.index, this.channels, this.timeoutMs, this.method, map, null);
    }
}
