/*
 * Tracks recordings in two in-memory maps keyed by recording id, and starts or releases
 * RecordingForegroundService through intents. Halt intents are stored through RecordingAlarms:
 * getState reads them, and setState and removeRecording change them. acquire adds a recording
 * before starting the service and undoes the addition if the start throws. forget and release drop
 * a recording. recordOverdue hands a recording still in both maps to RecordingAlarms.armRecording
 * when no halt intent is stored.
 */
package app.recording;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.talvotra.app.RecordingForegroundService;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import state.PendingSets;

/**
 * Entry point for keeping recordings in the recording foreground service.
 * Every method that touches the in-memory tables must run on the main thread.
 */
public abstract class RecordingForeground {
    /**
     * Holds the maps endTimes and missedCutoffs, keyed by recording id; recordOverdue reads both.
     */
    public static final ClaimedRecordings recordings;
    public static final PendingSets pendingIds;
    public static final SocketGate gate;

    static {
        // Both maps are created here, before any use.
        ClaimedRecordings table = new ClaimedRecordings();
        table.endTimes = new LinkedHashMap<>();
        table.missedCutoffs = new LinkedHashMap<>();
        recordings = table;
        // forget removes ids from both its lookup set and its ordered set, so the two stay in
        // step.
        pendingIds = new PendingSets();
        gate = new SocketGate();
    }

    /** Records the recording's times and starts the foreground service for it.
      *
      * <p>If the service cannot be started, the entry added here is removed
      * again; when {@code missedCutoffMs} is given and no halt intent is stored, the
      * recording is handed to {@link RecordingAlarms} with the exception's name.
      * The exception is rethrown. */
    public static void acquire(Context context, int recordingId, long endsAtMs, Long missedCutoffMs, boolean captureIfForeground) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Checked before any table is touched, so a call from another thread throws
        // IllegalStateException and changes nothing.
        ensureMainThread();
        // The result of claim decides whether the failure path below removes this recording's
        // entries from endTimes and missedCutoffs.
        boolean armed = RecordingForeground.recordings.claim(recordingId, endsAtMs, missedCutoffMs);
        try {
            // Only when captureIfForeground is true does the intent carry captureRecordingId, and
            // then it equals recordingId.
            Integer capture = captureIfForeground ? Integer.valueOf(recordingId) : null;
            Intent intent = new Intent(context, RecordingForegroundService.class);
            intent.setAction("com.talvotra.app.RECORDING_ACQUIRE");
            intent.putExtra("recordingId", recordingId);
            if (capture != null) {
                intent.putExtra("captureRecordingId", capture.intValue());
            }
            // API 26 and later go through Context.startForegroundService; older releases use
            // startService.
            if (Build.VERSION.SDK_INT >= 26) {
                context.startForegroundService(intent);
                return;
            } else {
                context.startService(intent);
                return;
            }
        } catch (RuntimeException throwable) {
            // Entries are removed only when claim returned true.
            if (armed) {
                RecordingForeground.recordings.missedCutoffs.remove(Integer.valueOf(recordingId));
                RecordingForeground.recordings.endTimes.remove(Integer.valueOf(recordingId));
            }
            // Without an end time no alarm can be armed, so only the cleanup and the rethrow
            // happen.
            if (missedCutoffMs != null) {
                Context context3 = context.getApplicationContext();
                Intrinsics.checkNotNull(context3);
                String exceptionName = throwable.getClass().getSimpleName();
                // Arms the alarm only when no halt intent is stored, so a stored halt or cancel is
                // not overridden by a failed start.
                if (getState(context3, recordingId) == null) {
                    RecordingAlarms.armRecording(context3, recordingId, endsAtMs, missedCutoffMs.longValue(), exceptionName);
                }
            }
            // Rethrown after cleanup, so the caller still sees the original failure.
            throw throwable;
        }
    }

    public static void ensureMainThread() {
       // Compares the current thread's looper with the main looper; a thread with no looper gives
       // null and fails the check.
       boolean mainThread = Intrinsics.areEqual(Looper.myLooper(), Looper.getMainLooper());
      if (mainThread) {
            return;
        }
        throw new IllegalStateException("RecordingForeground must be called on the main thread");
    }

    /**
     * Deletes the recording's stored halt intent. When none is stored, nothing is written.
     */
    public static void removeRecording(Context context, int recordingId) {
        Intrinsics.checkNotNullParameter(context, "context");
        ensureMainThread();
        Context appContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(appContext, "getApplicationContext(...)");
        Map intents = RecordingAlarms.loadHaltIntents(appContext);
        if (!intents.containsKey(recordingId)) {
            return;
        }
        Integer recordingIdInt = recordingId;
        // Works on a copy, so the map returned by loadHaltIntents is never modified.
        LinkedHashMap remaining = new LinkedHashMap(intents);
        Map updated = remaining;
        updated.remove(recordingIdInt);
        // Normalises the result by size: no entries becomes the empty map, one entry becomes a
        // singleton map, and larger maps stay as the copy.
        switch (updated.size()) {
            case 0: {
                updated = MapsKt.emptyMap();
                break;
            }
            case 1: {
                updated = MapsKt.toMap(remaining);
                break;
            }
            default: {
                break;
            }
        }
        RecordingAlarms.saveHaltIntents(appContext, updated);
    }

    /**
     * Drops the recording from the in-memory tables and reports whether a
     * time had been recorded for it.
     */
    public static boolean forget(int recordingId) {
        ensureMainThread();
        HashSet hashSet = (HashSet) RecordingForeground.pendingIds.active;
        hashSet.remove(recordingId);
        ((LinkedHashSet) RecordingForeground.pendingIds.pending).remove(recordingId);
        RecordingForeground.recordings.missedCutoffs.remove(Integer.valueOf(recordingId));
        // Returns true only if endTimes held a value for this id; the pending ids and
        // missedCutoffs are cleared either way.
        return RecordingForeground.recordings.endTimes.remove(Integer.valueOf(recordingId)) != null;
    }

    /**
     * Reads the stored halt intent through the application context; null means none is stored,
     * which acquire and recordOverdue check before arming.
     */
    public static HaltIntent getState(Context context, int recordingId) {
        Intrinsics.checkNotNullParameter(context, "context");
        Context appContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(appContext, "getApplicationContext(...)");
        return RecordingAlarms.getHaltIntent(appContext, recordingId);
    }

    /**
     * Does nothing unless the recording has values in both maps and no halt intent is stored;
     * the maps themselves are left as they are.
     */
    public static void recordOverdue(int recordingId, Context context, String reason) {
        ensureMainThread();
        Context appContext = context.getApplicationContext();
        Long endTime = RecordingForeground.recordings.endTimes.get(recordingId);
        if (endTime == null) {
            return;
        }
        long endsAtMs = endTime.longValue();
        Long missedCutoff = RecordingForeground.recordings.missedCutoffs.get(recordingId);
        if (missedCutoff == null) {
            return;
        }
        long missedCutoffMs = missedCutoff.longValue();
        Intrinsics.checkNotNull(appContext);
        if (getState(appContext, recordingId) != null) {
            return;
        }
        RecordingAlarms.armRecording(appContext, recordingId, endsAtMs, missedCutoffMs, reason);
    }

    /**
     * Forgets the recording and, if it was tracked, tells the service to
     * release it. A release that cannot be delivered is only logged.
     */
    public static void release(Context context, int recordingId) {
        Intrinsics.checkNotNullParameter(context, "context");
        ensureMainThread();
        // forget removes the id from endTimes, so repeated calls for the same recording send at most
        // one release intent.
        if (forget(recordingId)) {
            try {
                Intent intent = new Intent(context, RecordingForegroundService.class).setAction("com.talvotra.app.RECORDING_RELEASE");
                Intrinsics.checkNotNullExpressionValue(intent, "setAction(...)");
                // A plain startService is enough here, because this intent only asks an existing
                // service to release.
                context.startService(intent);
            } catch (RuntimeException throwable) {
                Log.w("RecordingForeground", "release of recording " + recordingId + " not delivered (" + throwable + "); the service's overdue check will stop it");
            }
        }
    }

    /**
     * Stores the halt intent for the recording, unless the stored one is
     * already CANCEL or the same.
     */
    public static void setState(Context context, int recordingId, HaltIntent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        ensureMainThread();
        Context appContext = context.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(appContext, "getApplicationContext(...)");
        Map intents = RecordingAlarms.loadHaltIntents(appContext);
        LinkedHashMap updated = new LinkedHashMap(intents);
        // Keys are boxed recording ids; a stored CANCEL is never replaced, and storing the same
        // intent again writes nothing.
        HaltIntent current = (HaltIntent) updated.get(recordingId);
        if (current == HaltIntent.CANCEL || current == intent) {
            return;
        }
        updated.put(recordingId, intent);
        int size = updated.size();
        // After the put the map has at least one entry; it is normalised by size, as in
        // removeRecording, before saving.
        RecordingAlarms.saveHaltIntents(appContext, size != 0 ? size != 1 ? new LinkedHashMap(updated) : MapsKt.toMap(updated) : MapsKt.emptyMap());
    }
}
