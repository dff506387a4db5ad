/*
 * Runs a method call across the registered method channels in turn, with a per-call timeout on the
 * main looper, and reports one Answer to a callback. invokeOthers builds the list of channels and
 * starts at index 0. invokeAt sends to one channel, and finishOne closes that call and either ends
 * the walk or advances it. halt is the caller shown here.
 */
package app.recording;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Map;

import kotlin.jvm.functions.Function1;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

/** Sends a method call to every registered channel except the calling one,
 * one channel after another. Each call races a timeout posted on the main
 * handler; the first YES answer ends the walk. When no channel answers YES
 * the callback gets NO, or UNKNOWN if a call ended in an error or was not
 * implemented. */
public abstract class ChannelRetry {

    /**
     * Shared and insertion-ordered; invokeOthers copies it into a new list, so changes to this set
     * do not affect a walk already running.
     */
    public static final LinkedHashSet channels = new LinkedHashSet();
    /**
     * Timeouts are posted here, and finishOne removes them through the same handler.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static final void finishOne(Ref.BooleanRef doneFlag, RetryTask timeout, Function1 callback, Ref.BooleanRef outerDone, int index, ArrayList channels, long timeoutMs, String method, Map arguments, Answer answer) {
        // Completes each call at most once: whichever completion sets the flag first wins, and any
        // later one returns here.
        if (doneFlag.element) {
            return;
        }
        doneFlag.element = true;
        // Removes the pending timeout so it cannot run for a call that has already finished.
        mainHandler.removeCallbacks(timeout);
        if (answer == null) {
            // Marks the whole walk, so if no later channel says YES the final answer is UNKNOWN
            // rather than NO.
            outerDone.element = true;
            ChannelRetry.invokeAt(channels, callback, outerDone, timeoutMs, method, arguments, index + 1);
            return;
        }
        if (answer == Answer.YES) {
            callback.invoke(Answer.YES);
            return;
        }
        // A NO moves on to the next channel without marking the walk.
        ChannelRetry.invokeAt(channels, callback, outerDone, timeoutMs, method, arguments, index + 1);
        return;
    }

    public static void invokeOthers(String method, Map arguments, MethodChannel calling, long timeoutMs, Function1 callback) {
        ArrayList others = new ArrayList();
        for (Object channel : channels) {
            // Uses reference comparison, so only that exact channel object is skipped.
            if ((MethodChannel) channel != calling) others.add(channel);
        }
        invokeAt(others, callback, new Ref.BooleanRef(), timeoutMs, method, arguments, 0);
    }

    public static final void invokeAt(ArrayList channels, Function1 callback, Ref.BooleanRef outerDone, long timeoutMs, String method, Map arguments, int index) {
        // Past the last channel, or at once for an empty list, the walk ends. For example,
        // channels answering NO and then an error give index 2 with the flag set, so the callback
        // receives UNKNOWN.
        if (index >= channels.size()) {
            callback.invoke(outerDone.element ? Answer.UNKNOWN : Answer.NO);
            return;
        }
        Ref.BooleanRef doneFlag = new Ref.BooleanRef();
        RetryTask timeout = new RetryTask(doneFlag, outerDone, index, channels, callback, timeoutMs, method, arguments);
        // Posted before the call is sent, so even a reply that arrives immediately finds a timeout
        // to remove.
        mainHandler.postDelayed(timeout, timeoutMs);
        ((MethodChannel)channels.get(index)).invokeMethod(method, arguments, new RetryResult(doneFlag, timeout, callback, outerDone, index, channels, timeoutMs, method, arguments));
    }

    public static void halt(Context app, int recordingId, boolean cancel, String reason, MethodChannel calling, Function1 callback) {
        Intrinsics.checkNotNullParameter(app, "app");
        Pair[] idPairArray = new Pair[]{new Pair("recordingId", recordingId), new Pair("cancel", cancel), new Pair("reason", reason)};
        // Sends the recording id, cancel flag and reason, and waits up to 20000 ms per channel;
        // AnswerCallback receives the single final answer.
        ChannelRetry.invokeOthers("halt", MapsKt.mapOf(idPairArray), calling, 20000L, new AnswerCallback(recordingId, app, callback));
    }
}
