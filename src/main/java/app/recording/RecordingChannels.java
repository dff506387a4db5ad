/*
 * Holds the state shared by every recording channel and sets channels up and tears them down.
 * register creates the recording channel, lists it in ChannelRetry.channels, installs
 * RecordingMethodHandler and adds a second alarm channel. dispose undoes the registration and
 * settles every gate entry tied to the channel. pendingResults is completed from the handler, the
 * retry tasks and dispose, and mainHandler runs the delayed retries on the main thread.
 */
package app.recording;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.recording.AlarmHandler;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import kotlin.Pair;

public abstract class RecordingChannels {

    /**
     * Maps (playlistId, recordingId) to a parked acquireSocket reply; an entry lives from a NO
     * answer until it is removed and answered true (socket granted) or false (wait cancelled).
     */
    public static final HashMap<Pair<Integer, Integer>, MethodChannel.Result> pendingResults = new HashMap<>();
    /**
     * Bound to the main looper, so retry tasks run on the thread Flutter method-channel replies
     * are made on.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static MethodChannel register(BinaryMessenger messenger, Context context, FlushRecordingsTask onIdle) {
        final var dc = context.getApplicationContext();

        final var ch = new MethodChannel(messenger, "talvotra/recording_fg_service");
        // Listing the channel here lets recordingsChanged broadcasts from other channels reach it.
        ChannelRetry.channels.add(ch);
        ch.setMethodCallHandler(
                new RecordingMethodHandler(dc, ch, onIdle)
        );

        final var alarmCh = new MethodChannel(messenger, "talvotra/recording_alarm");
        alarmCh.setMethodCallHandler(new AlarmHandler(
                dc,
                4
        ));

        return ch;
    }

    /**
     * Accepts any numeric argument and truncates it with intValue; an absent key throws
     * IllegalArgumentException, which RecordingMethodHandler turns into an error reply.
     */
    public static int requireInt(MethodCall call, String key) {
        final var v = (Number) call.argument(key);
        if (v == null) throw new IllegalArgumentException("`" + key + "` is required");
        else return v.intValue();
    }

    public static long requireLong(MethodCall call, String key) {
        final var v = (Number) call.argument(key);
        if (v == null) throw new IllegalArgumentException("`" + key + "` is required");
        else return v.longValue();
    }

    /**
     * Detaching the handler and delisting the channel first stops new calls and broadcasts from
     * reaching it before its gate entries are settled.
     */
    public static void dispose(MethodChannel channel) {
        channel.setMethodCallHandler(null);
        ChannelRetry.channels.remove(channel);

        final var gate = RecordingForeground.gate;
        final var toRevoke = new ArrayList<Pair<Integer, Integer>>();
        final var toCancel = new ArrayList<Pair<Integer, Integer>>();
        // Walks a copy of the keys because gate.release below may change gate.requests.
        for (int playlistId : new ArrayList<Integer>(gate.requests.keySet())) {
            var request = gate.requests.get(playlistId);
            if (request == null) continue;

            // A request held by this channel is handed over through its token; a request held
            // elsewhere only loses the waiters this channel registered, which extras identifies by
            // mapping waiter id to channel.
            if (Objects.equals(request.value, channel)) {
                if (request.id != null) {
                    var token = gate.handOver(playlistId, request.id);
                    if (token != null) {
                        toRevoke.add(new Pair<>(playlistId, token));
                    }
                }
            } else {
                // Waiters are collected first and released after the loop, so request.result is
                // not modified while it is iterated.
                final var matching = new ArrayList<Integer>();
                for (final Object waiter : request.result) {
                    final int waiterId = ((Number) waiter).intValue();
                    if (Objects.equals(request.extras.get(waiterId), channel)) {
                        matching.add(waiterId);
                    }
                }
                for (int recordingId : matching) {
                    gate.release(playlistId, recordingId);
                    toCancel.add(new Pair<>(playlistId, recordingId));
                }
            }
        }
        // Replies are answered only after the gate walk: handed-over waiters get true, and
        // withdrawn waiters of this channel get false.
        for (var idPair : toRevoke) {
            var pending = pendingResults.remove(new Pair<>(idPair.getFirst(), idPair.getSecond()));
            if (pending != null)
                pending.success(true);
        }
        for (var idPair : toCancel) {
            var pending = pendingResults.remove(new Pair<>(idPair.getFirst(), idPair.getSecond()));
            if (pending != null)
                pending.success(false);
        }
    }
}
