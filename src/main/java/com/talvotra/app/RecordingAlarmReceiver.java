/*
 * Accepts only the recording alarm action with a non-negative recordingId and consumes the stored
 * times for that id. It drops the alarm if the id is already active; otherwise it asks
 * RecordingForeground to acquire the recording with an end time and a missed cutoff.
 */
package com.talvotra.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;


import app.recording.FiredEvent;
import recording.RecordingAlarmReceiverCompanion;
import app.recording.RecordingAlarms;
import app.recording.RecordingForeground;

/**
 * Handles the exact alarm that starts a scheduled recording and hands the
 * recording to {@link RecordingForeground}.
 */
public final class RecordingAlarmReceiver extends BroadcastReceiver {
    /**
     * 14,400,000 ms is four hours.
     */
    private static final long FALLBACK_WINDOW_MS = 14400000L;
    private static final String TAG = "RecordingAlarmReceiver";
    public static final RecordingAlarmReceiverCompanion Companion = new RecordingAlarmReceiverCompanion();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"com.talvotra.app.RECORDING_ALARM".equals(intent.getAction())) return;

        int id = intent.getIntExtra("recordingId", -1);
        // A missing extra reads as -1, so alarms without an id are ignored.
        if (id < 0) return;

        // The stored times are removed before the duplicate check, so even a dropped duplicate
        // clears them.
        Context app = context.getApplicationContext();
        // Stored times for this recording, if any.
        FiredEvent fired = RecordingAlarms.removeAlarm(app, id);

        // Duplicate delivery: this id is already being recorded.
        if (RecordingForeground.recordings.endTimes.containsKey(id)) {
            Log.i(TAG, "recording " + id + " already claimed — duplicate delivery dropped");
            return;
        }

        // Without stored times, the recording runs for FALLBACK_WINDOW_MS from now.
        long defaultEndsAt = System.currentTimeMillis() + FALLBACK_WINDOW_MS;
        long endsAt = fired != null ? fired.endsAtMs : defaultEndsAt;
        // Example without stored times: at now = 1,000,000, both endsAt and cutoff become
        // 15,400,000.
        long cutoff = fired != null ? fired.missedCutoffMs : endsAt;

        try {
            // A failure to start is logged and swallowed, and by then the stored times have
            // already been removed.
            RecordingForeground.acquire(app, id, endsAt, cutoff, true);
        } catch (RuntimeException e) {
            Log.w(TAG, "could not start recording " + id + ": " + e);
        }
    }
}
