/*
 * Serves the recording method channel by dispatching each incoming call by name. The calls reach
 * the foreground-recording state, the socket gate, notifications, language settings, and the
 * persisted startup failures and halt intents. Most branches answer at once. acquireSocket may
 * park its reply in pendingResults until releaseSocket, cancelSocketWait, dispose or a
 * SocketRetryTask probe completes it. haltCapture and isCapturing leave their replies to callbacks
 * that run once other channels answer. Missing or mistyped arguments throw inside the try, so
 * every failure reaches Dart as an error reply instead of escaping the handler.
 */
package app.recording;

import static app.recording.RecordingChannels.mainHandler;
import static app.recording.RecordingChannels.pendingResults;
import static app.recording.RecordingChannels.requireInt;
import static app.recording.RecordingChannels.requireLong;

import android.content.Context;

import com.talvotra.app.RecordingForegroundService;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class RecordingMethodHandler implements MethodChannel.MethodCallHandler {

    /**
     * RecordingChannels.register passes the application context here; it is used for every
     * foreground, preference and alarm-store call.
     */
    public final Context context;
    /**
     * The channel this handler serves: it is handed to the gate on acquireSocket, dispose later
     * matches gate entries against it, and it is skipped when broadcasting recordingsChanged.
     */
    public final MethodChannel channel;
    /**
     * May be null; it runs only for captureEngineReady.
     */
    public final Function0<Unit> onIdle;

    public RecordingMethodHandler(Context context, MethodChannel channel, Function0<Unit> onIdle) {
        this.context = context;
        this.channel = channel;
        this.onIdle = onIdle;
    }

    /**
     * Every branch must call result exactly once or hand result to code that will; a branch that
     * does neither leaves the Dart future unfinished.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        final Context hc = context;
        final String method = call.method;

        try {
            if (method == null) {
                result.notImplemented();
                return;
            }
            final var gate = RecordingForeground.gate;
            switch (method) {
                case "acquire" -> {
                    final int recordingId = requireInt(call, "recordingId");
                    final long endsAtMs = requireLong(call, "endsAtMs");
                    RecordingForeground.acquire(hc, recordingId, endsAtMs, null, false);
                    result.success(null);
                }
                case "release" -> {
                    final int recordingId = requireInt(call, "recordingId");
                    RecordingForeground.release(hc, recordingId);
                    result.success(null);
                }
                case "acquireSocket" -> {
                    final int playlistId = requireInt(call, "playlistId");
                    final int recordingId = requireInt(call, "recordingId");
                    // YES answers true at once and NO leaves the reply open; any other gate answer
                    // throws, which the catch below turns into an ACQUIRESOCKET_FAILED error.
                    switch (gate.acquireSocket(playlistId, recordingId, channel)) {
                        case YES -> result.success(true);
                        case NO -> {
                            // Not granted yet: park the reply and re-check the owner after a delay.
                            pendingResults.put(new Pair<>(playlistId, recordingId), result);
                            mainHandler.postDelayed(new SocketRetryTask(playlistId, recordingId), 5000);
                        }
                        default -> throw new NoWhenBranchMatchedException();
                    }
                }
                case "releaseSocket" -> {
                    final int playlistId = requireInt(call, "playlistId");
                    final int recordingId = requireInt(call, "recordingId");
                    // A reply parked under (playlistId, token) is completed with true, while the
                    // releasing caller always gets null, even when no token or parked reply
                    // exists.
                    final var token = gate.handOver(playlistId, recordingId);
                    if (token != null) {
                        var pending = pendingResults.remove(new Pair<>(playlistId, token));
                        if (pending != null)
                            pending.success(true);
                    }
                    result.success(null);
                }
                // The waiter is withdrawn from the gate first, then its parked acquireSocket reply
                // is answered false so the Dart side sees the wait fail rather than hang; the
                // cancelling call gets null even when nothing was parked.
                case "cancelSocketWait" -> {
                    final int playlistId = requireInt(call, "playlistId");
                    final int recordingId = requireInt(call, "recordingId");
                    gate.release(playlistId, recordingId);
                    var pending = pendingResults.remove(new Pair<>(playlistId, recordingId));
                    if (pending != null)
                        pending.success(false);
                    result.success(null);
                }
                case "notify" -> {
                    // A missing title becomes an empty string, while body is passed on as given,
                    // possibly null.
                    final String title = Objects.requireNonNullElse(call.argument("title"), "");
                    final String body = call.argument("body");
                    RecordingNotifier.showStatusNotification(hc, title, body);
                    result.success(null);
                }
                case "setLanguage" -> {
                    final String languageCode = call.argument("languageCode");
                    // A null code is stored as an empty string; apply() updates the in-memory
                    // preferences at once and writes to disk in the background, so a read made
                    // right after by refreshLocale already sees the new value.
                    hc.getSharedPreferences("recording_language", Context.MODE_PRIVATE)
                            .edit()
                            .putString("languageCode", Objects.requireNonNullElse(languageCode, ""))
                            .apply();
                    RecordingNotifier.refreshLocale(hc);
                    result.success(null);
                }
                case "haltIntentFor" -> {
                    final int recordingId = requireInt(call, "recordingId");
                    final HaltIntent state = RecordingForeground.getState(hc, recordingId);
                    // No stored intent yields null to Dart; otherwise the enum maps to "stop" or
                    // "cancel".
                    String semantic = state == null ? null : switch (state) {
                        case STOP -> "stop";
                        case CANCEL -> "cancel";
                    };
                    result.success(semantic);
                }
                case "requestHaltIntent" -> {
                    final Boolean cancel = call.argument("cancel");
                    // An absent cancel flag counts as false, so the default request is STOP.
                    final boolean doCancel = Objects.requireNonNullElse(cancel, false);
                    final int recordingId = requireInt(call, "recordingId");
                    RecordingForeground.setState(hc, recordingId, doCancel
                            ? HaltIntent.CANCEL : HaltIntent.STOP);
                    result.success(null);
                }
                case "captureEngineReady" -> {
                    if (onIdle != null)
                        onIdle.invoke();
                    result.success(null);
                }
                case "haltCapture" -> {
                    final int recordingId = requireInt(call, "recordingId");
                    final Boolean cancel = call.argument("cancel");
                    final boolean doCancel = Objects.requireNonNullElse(cancel, false);
                    // The intent is stored before the halt is sent, so it is recorded even if no
                    // channel answers.
                    RecordingForeground.setState(hc, recordingId, doCancel ? HaltIntent.CANCEL : HaltIntent.STOP);
                    final var reason = (String) call.argument("reason");
                    // No reply is made here: AnswerCallback in mode 0 answers "halted", "notOwned"
                    // or "unknown" once ChannelRetry.halt reports.
                    ChannelRetry.halt(hc, recordingId, doCancel, reason, channel, new AnswerCallback(hc, recordingId, result));
                }
                // Reads the persisted failure ids, clears the store only when it held any, and
                // returns the ids as decimal strings in stored order; for example, stored 12 and
                // 40 give ["12", "40"].
                case "drainStartupFailures" -> {
                    final var dc = hc.getApplicationContext();
                    var q = RecordingAlarms.loadStartupFailures(dc);
                    var c = new LinkedHashSet<>(q);
                    var ids = new LinkedHashSet<>(c);
                    // c is emptied after ids copies it, so the set saved below is always empty and
                    // saving clears the store.
                    c.clear();
                    if (!ids.isEmpty()) {
                        var tmp = new LinkedHashSet<>(c);
                        RecordingAlarms.saveStartupFailures(dc, tmp);
                    }
                    final var list = new ArrayList<String>(ids.size());
                    for (final Object id : ids) {
                        list.add(String.valueOf(((Number) id).intValue()));
                    }
                    result.success(list);
                }
                // Unlike drainStartupFailures, this leaves the store untouched; keys become
                // strings, and any value other than CANCEL is reported as "stop".
                case "drainHaltIntents" -> {
                    final var dc = hc.getApplicationContext();
                    final var ids = RecordingAlarms.loadHaltIntents(dc);
                    final var strings = new LinkedHashMap<String, String>(Math.max(ids.size(), 16));
                    for (final var entry : ids.entrySet()) {
                        strings.put(
                                String.valueOf(entry.getKey()),
                                entry.getValue() == HaltIntent.CANCEL ? "cancel" : "stop"
                        );
                    }
                    result.success(strings);
                }
                case "clearHaltIntent" -> {
                    final int recordingId = requireInt(call, "recordingId");
                    RecordingForeground.removeRecording(hc, recordingId);
                    result.success(null);
                }
                case "recordingsChanged" -> {
                    // Iterates over a copy so the shared channel list can change during
                    // invokeMethod without breaking the loop; the sending channel itself is
                    // skipped.
                    for (final var ch : new ArrayList<MethodChannel>(ChannelRetry.channels)) {
                        if (ch != channel)
                            ch.invokeMethod("recordingsChanged", null);
                    }
                    result.success(null);
                }
                case "isCapturing" -> {
                    // Asks the other channels whether they own recordingId and waits up to 2000
                    // ms; result goes to the callback built here and is not answered in this
                    // branch.
                    ChannelRetry.invokeOthers("owns", Map.of("recordingId", requireInt(call, "recordingId")), channel, 2000,
                            answer -> { result.success(switch ((Answer) answer) { case YES -> true; case NO -> false; default -> null; }); return Unit.INSTANCE; }
                    );
                }
                default -> result.notImplemented();
            }
        } catch (final Throwable e) {
            result.error(method.toUpperCase(Locale.ROOT) + "_FAILED", "Recording call '" + method + "' failed: " + e.getMessage(), null);
        }
    }
}
