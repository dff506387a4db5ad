/*
 * Exercises the recording foreground-service channel with two Flutter engines, d1 and d2, each
 * registered through RecordingChannels so that a call from one can be forwarded to the other. A
 * test sends calls with the call helper and plays Dart's side of an engine with answer, which logs
 * each forwarded method in calls and its arguments in lastArgs. The state in RecordingForeground,
 * RecordingChannels and ChannelRetry is static and shared across engines and tests, so tearDown
 * disposes every registered channel and clears the stores. The areas covered are service acquire
 * and release, the per-playlist socket gate with its ownership probe, halt intents, startup
 * failures, notifications, forwarding between engines, and the three answers of the ChannelRetry
 * walk.
 */
package app.recording;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ComponentName;
import android.os.Looper;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kotlin.Unit;
import testing.Reply;

@RunWith(RobolectricTestRunner.class)
public class RecordingChannelTest {
    private static final String CH = "talvotra/recording_fg_service";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds "name:method" for each call that reaches an answering engine, in arrival order.
     * lastArgs keeps only the latest arguments.
     */
    private final List<String> calls = new ArrayList<>();
    private Object lastArgs;
    private DartExecutor d1, d2;
    private MethodChannel ch1, ch2;

    @Before public void setUp() {
        d1 = new FlutterEngine(app).getDartExecutor();
        d2 = new FlutterEngine(app).getDartExecutor();
        // Each registration joins ChannelRetry.channels, the list that tearDown walks. Only d1 is
        // given a FlushRecordingsTask; d2 gets null.
        ch1 = RecordingChannels.register(d1, app, new FlushRecordingsTask(0, null, RecordingController.class, "onReady", "onReady()V", 0, 0));
        ch2 = RecordingChannels.register(d2, app, null);
    }

    @After public void tearDown() {
        // The loop runs over a copy, so any change dispose makes to ChannelRetry.channels cannot
        // disturb the iteration.
        for (Object ch : new ArrayList<Object>(ChannelRetry.channels)) RecordingChannels.dispose((MethodChannel) ch);
        // These maps and flags are static. Left filled, they would carry one test's claims, gate
        // queues or deferred flag into the next test.
        RecordingChannels.pendingResults.clear();
        RecordingForeground.gate.requests.clear();
        RecordingForeground.recordings.endTimes.clear();
        RecordingForeground.recordings.missedCutoffs.clear();
        RecordingForeground.pendingIds.deferred = false;
    }

    private static Reply call(DartExecutor d, String method, Object... kv) {
        Map<String, Object> args = new HashMap<>();
        // Arguments arrive as alternating key and value, so ("recordingId", 5, "endsAtMs", 9000L)
        // becomes {recordingId=5, endsAtMs=9000}. An odd count would index past the array.
        for (int i = 0; i < kv.length; i += 2) args.put((String) kv[i], kv[i + 1]);
        return Reply.call(d, CH, method, args);
    }

    /** Dart's side of d answers each call with the given value (ERR: an error), noting it in calls. */
    private void answer(DartExecutor d, String name, Object value) {
        d.dart = (channel, c, result) -> {
            calls.add(name + ":" + c.method);
            lastArgs = c.arguments;
            // "HANG" never answers, so the call stays open. Any other value, null included, is
            // answered as a success.
            if ("ERR".equals(value)) result.error("E", null, null); else if (!"HANG".equals(value)) result.success(value);
        };
    }

    @Test public void acquireStartsServiceAndReleaseSendsOnce() {
        // Acquire stores the recording's end time under its id and starts the service with the
        // ACQUIRE action, passing the id as an extra.
        assertTrue(call(d1, "acquire", "recordingId", 5, "endsAtMs", 9_000L).done);
        assertEquals(9_000L, (long) RecordingForeground.recordings.endTimes.get(5));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.talvotra.app.RECORDING_ACQUIRE", started.getAction());
        assertEquals(5, started.getIntExtra("recordingId", -1));
        // Releasing id 5 from both engines sends a RELEASE intent for the first release only; the
        // one from d2 sends nothing.
        call(d1, "release", "recordingId", 5);
        call(d2, "release", "recordingId", 5);
        assertEquals("com.talvotra.app.RECORDING_RELEASE", shadowOf(app).getNextStartedService().getAction());
        assertNull(shadowOf(app).getNextStartedService());

        // A refused start undoes the claim and reaches Dart as ACQUIRE_FAILED.
        Context refusing = new ContextWrapper(app) {
            // Without this override, ContextWrapper would hand back the real application, whose
            // startForegroundService does not throw.
            @Override public Context getApplicationContext() { return this; }
            @Override public ComponentName startForegroundService(Intent service) { throw new IllegalStateException("refused"); }
        };
        DartExecutor d3 = new FlutterEngine(app).getDartExecutor();
        RecordingChannels.register(d3, refusing, null);
        // When the start is refused, the end time just stored for id 6 is removed again before the
        // error is answered.
        assertEquals("ACQUIRE_FAILED", call(d3, "acquire", "recordingId", 6, "endsAtMs", 1L).code);
        assertFalse(RecordingForeground.recordings.endTimes.containsKey(6));
    }

    @Test public void socketGateGrantsParksAndProbes() {
        // On playlist 1, holder 10 asking a second time is granted again, while 20 and 30 from d2
        // are parked in that order.
        assertEquals(true, call(d1, "acquireSocket", "playlistId", 1, "recordingId", 10).value);
        assertEquals(true, call(d1, "acquireSocket", "playlistId", 1, "recordingId", 10).value);
        Reply r20 = call(d2, "acquireSocket", "playlistId", 1, "recordingId", 20);
        Reply r30 = call(d2, "acquireSocket", "playlistId", 1, "recordingId", 30);
        assertFalse(r20.done);
        // Cancelling 30 settles its parked reply with false, and releasing 10 hands the socket to
        // 20 with true.
        assertTrue(call(d2, "cancelSocketWait", "playlistId", 1, "recordingId", 30).done);
        assertEquals(false, r30.value);
        assertTrue(call(d1, "releaseSocket", "playlistId", 1, "recordingId", 10).done);
        assertEquals(true, r20.value);

        // Every 5 s a parked waiter asks all channels whether the holder is still owned.
        call(d1, "acquireSocket", "playlistId", 2, "recordingId", 11);
        Reply r21 = call(d2, "acquireSocket", "playlistId", 2, "recordingId", 21);
        answer(d1, "d1", true);
        answer(d2, "d2", false);
        // After five seconds of looper time the probe has asked d1 only and stopped at its yes.
        // Holder 11 keeps the socket and 21 keeps waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(r21.done);
        assertEquals(List.of("d1:owns"), calls);
        assertEquals(Map.of("recordingId", 11), lastArgs);
        // Once no engine claims 11, the next probe frees the socket and the gate records 21 as the
        // holder of playlist 2.
        answer(d1, "d1", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(true, r21.value);
        assertEquals(21, (int) RecordingForeground.gate.requests.get(2).id);
    }

    @Test public void gateHandsOverInOrderSkipsWithdrawnAndSettlesOnDispose() {
        // Playlist 3 queues 2, 3 and 4 behind holder 1. Because 3 withdraws, releasing 1 grants 2
        // and leaves 4 waiting behind it.
        call(d1, "acquireSocket", "playlistId", 3, "recordingId", 1);
        Reply r2 = call(d2, "acquireSocket", "playlistId", 3, "recordingId", 2);
        Reply r3 = call(d1, "acquireSocket", "playlistId", 3, "recordingId", 3);
        Reply r4 = call(d2, "acquireSocket", "playlistId", 3, "recordingId", 4);
        call(d1, "cancelSocketWait", "playlistId", 3, "recordingId", 3);
        call(d1, "releaseSocket", "playlistId", 3, "recordingId", 1);
        assertEquals(true, r2.value);
        assertFalse(r4.done);
        // Releasing a socket one does not hold hands nothing over.
        call(d1, "releaseSocket", "playlistId", 3, "recordingId", 4);
        assertFalse(r4.done);

        call(d1, "acquireSocket", "playlistId", 5, "recordingId", 50);
        Reply r60 = call(d2, "acquireSocket", "playlistId", 5, "recordingId", 60);
        // Disposing d2's channel frees playlist 3 from holder 2 and grants it to 4. It also
        // answers d2's parked 60 on playlist 5 with false and empties that queue. The withdrawn 3
        // reads false.
        RecordingChannels.dispose(ch2);
        assertEquals(true, r4.value);
        assertEquals(false, r60.value);
        assertTrue(RecordingForeground.gate.requests.get(5).result.isEmpty());
        assertEquals(false, r3.value);
        // Holder 4 leaves with nobody waiting: the socket is free again.
        call(d1, "releaseSocket", "playlistId", 3, "recordingId", 4);
        assertEquals(true, call(d1, "acquireSocket", "playlistId", 3, "recordingId", 7).value);
    }

    @Test public void haltIntentsAndHaltCapture() {
        call(d1, "requestHaltIntent", "recordingId", 7);
        // A request without a cancel argument records "stop".
        assertEquals("stop", call(d1, "haltIntentFor", "recordingId", 7).value);
        // Once "cancel" is recorded for 7, a later request with cancel false leaves it as
        // "cancel", while 8 gets "stop". The drain answers every intent keyed by its id as a
        // string.
        call(d1, "requestHaltIntent", "recordingId", 7, "cancel", true);
        call(d1, "requestHaltIntent", "recordingId", 7, "cancel", false);
        call(d1, "requestHaltIntent", "recordingId", 8, "cancel", false);
        assertEquals(Map.of("7", "cancel", "8", "stop"), call(d1, "drainHaltIntents").value);
        call(d1, "clearHaltIntent", "recordingId", 7);
        assertNull(call(d1, "haltIntentFor", "recordingId", 7).value);

        answer(d2, "d2", true);
        // haltCapture forwards halt with the same arguments to the other engine, not back to d1,
        // and answers "halted" when that engine agrees. No intent is then left stored for 9.
        assertEquals("halted", call(d1, "haltCapture", "recordingId", 9, "cancel", true, "reason", "user").value);
        assertEquals(List.of("d2:halt"), calls);
        assertEquals(Map.of("recordingId", 9, "cancel", true, "reason", "user"), lastArgs);
        assertNull(call(d1, "haltIntentFor", "recordingId", 9).value);
        answer(d2, "d2", false);
        // When no engine owns the capture the answer is "notOwned". The halt is then kept as a
        // "stop" intent, since cancel is absent.
        assertEquals("notOwned", call(d1, "haltCapture", "recordingId", 9).value);
        assertEquals("stop", call(d1, "haltIntentFor", "recordingId", 9).value);
        d2.dart = null;
        // With nothing answering on d2, the result is "unknown".
        assertEquals("unknown", call(d1, "haltCapture", "recordingId", 9).value);
    }

    @Test public void drainStartupFailuresEmptiesTheStore() {
        // The store takes integer ids, but the drain answers them as strings. The HashSet makes
        // the comparison ignore their order.
        RecordingAlarms.saveStartupFailures(app, new LinkedHashSet<>(List.of(12, 40)));
        assertEquals(Set.of("12", "40"), new HashSet<>((List<?>) call(d1, "drainStartupFailures").value));
        // Draining empties the store, so the second drain answers an empty list.
        assertEquals(List.of(), call(d1, "drainStartupFailures").value);
    }

    @Test public void notifyAndSetLanguage() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // A null body still posts a notification on the recording_status channel, titled
        // "Recording" and with no text.
        call(d1, "notify", "body", null);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Recording", n.extras.getString(Notification.EXTRA_TITLE));
        assertNull(n.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals("recording_status", n.getChannelId());
        // A second notify replaces the first instead of adding one, so a single notification
        // carries the new body.
        call(d1, "notify", "title", "Match", "body", "running");
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals("running", shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Setting French renames the notification channel and starts the service with
        // REFRESH_LOCALE.
        assertTrue(call(d1, "setLanguage", "languageCode", "fr").done);
        assertEquals("Enregistrements", nm.getNotificationChannel("recording_status").getName());
        assertEquals("com.talvotra.app.RECORDING_REFRESH_LOCALE", shadowOf(app).getNextStartedService().getAction());
    }

    @Test public void recordingsChangedIsCapturingAndEngineReady() {
        answer(d1, "d1", null);
        answer(d2, "d2", true);
        // recordingsChanged is forwarded only to the other engine. The caller d1 is not called,
        // even though it has an answer set.
        call(d1, "recordingsChanged");
        assertEquals(List.of("d2:recordingsChanged"), calls);
        assertEquals(true, call(d1, "isCapturing", "recordingId", 4).value);
        answer(d2, "d2", false);
        assertEquals(false, call(d1, "isCapturing", "recordingId", 4).value);
        // Without a Dart side on d2, the question still settles, with a null value rather than an
        // error.
        d2.dart = null;
        Reply unknown = call(d1, "isCapturing", "recordingId", 4);
        assertTrue(unknown.done);
        assertNull(unknown.value);

        assertTrue(call(d1, "captureEngineReady").done);
        // When the capture engine reports ready, the deferred flag on the pending ids is set.
        assertTrue(RecordingForeground.pendingIds.deferred);
    }

    /**
     * Sends an owns query for recording 1 through ChannelRetry.invokeOthers, idles five seconds of
     * looper time, and returns the Answer handed to the callback, or null if none came.
     */
    private Answer walk() {
        Answer[] got = new Answer[1];
        ChannelRetry.invokeOthers("owns", Map.of("recordingId", 1), null, 2000, a -> { got[0] = (Answer) a; return Unit.INSTANCE; });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return got[0];
    }

    @Test public void channelRetryWalk() {
        answer(d1, "d1", true);
        answer(d2, "d2", false);
        // YES comes from d1 saying true, and d2 is not asked once d1 has said yes.
        assertEquals(Answer.YES, walk());
        assertEquals(List.of("d1:owns"), calls);
        answer(d1, "d1", false);
        // When every engine says false the walk gives NO. An error or a silent engine with no yes
        // gives UNKNOWN, yet a yes from d2 still wins over d1 hanging.
        assertEquals(Answer.NO, walk());
        answer(d1, "d1", "ERR");
        assertEquals(Answer.UNKNOWN, walk());
        answer(d1, "d1", "HANG");
        assertEquals(Answer.UNKNOWN, walk());
        answer(d2, "d2", true);
        assertEquals(Answer.YES, walk());
    }
}
