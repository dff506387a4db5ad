/*
 * On one of three broadcasts, walks every stored alarm entry and either drops it, skips it, or
 * reschedules it through RecordingAlarms.scheduleAlarm. Keys that do not parse as an int id and
 * values that are not strings are skipped and left in place. Entries that have a halt intent or a
 * past fire time are removed. The start, end and optional fire time come from splitting the value
 * on ':'.
 */
package com.talvotra.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import java.util.List;
import java.util.Map;

import app.recording.RecordingAlarms;

/**
 * Re-arms the recording alarms stored in the "talvotra_recording_alarms"
 * preferences after boot, an app update, or a change of the exact-alarm
 * permission. Each entry is keyed by recording id and holds
 * "start:end[:fireAt]" in milliseconds.
 */
public final class RecordingRearmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        // The three listed actions fall through to the work below, and any other action returns.
        switch (action) {
            case "android.app.action.SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED",
                 Intent.ACTION_BOOT_COMPLETED,
                 Intent.ACTION_MY_PACKAGE_REPLACED -> {
            }
            default -> { return; }
        }

        Context app = context.getApplicationContext();
        // now is read once, so every entry is compared against the same instant.
        long now = System.currentTimeMillis();

        SharedPreferences prefs = app.getSharedPreferences("talvotra_recording_alarms", Context.MODE_PRIVATE);
        Map<String, ?> all = prefs.getAll();
        for (Map.Entry<String, ?> e : all.entrySet()) {
            String key = e.getKey();
            Object rawValue = e.getValue();
            Integer id = StringsKt.toIntOrNull(key);
            if (id == null) {
                continue;
            }

            if (RecordingAlarms.getHaltIntent(app, id) != null) {
                // Nothing to re-arm; drop the stored entry.
                prefs.edit().remove(key).apply();
                continue;
            }

            String raw = rawValue instanceof String ? (String) rawValue : null;
            if (raw == null) {
                continue;
            }
            List<String> parts = StringsKt.split(raw, new char[] {':'}, false, 0);

            String startRaw = (String) CollectionsKt.getOrNull(parts, 0);
            Long startsAt = startRaw != null ? StringsKt.toLongOrNull(startRaw) : null;
            String endRaw = (String) CollectionsKt.getOrNull(parts, 1);
            Long endsAt = endRaw != null ? StringsKt.toLongOrNull(endRaw) : null;
            // If the start or end cannot be parsed, the entry is skipped but stays stored.
            if (startsAt == null || endsAt == null) {
                continue;
            }

            // Without a stored fire time, fire 5 minutes before the end,
            // but not before the start.
            String fireAtRaw = (String) CollectionsKt.getOrNull(parts, 2);
            Long fireAt = fireAtRaw != null ? StringsKt.toLongOrNull(fireAtRaw) : null;
            if (fireAtRaw == null || fireAt == null) {
                // Example: a start of 1,000,000 and an end of 1,200,000 give max(1,000,000,
                // 900,000) = 1,000,000; with an end of 2,000,000 the fire time is 1,700,000.
                fireAt = Math.max(startsAt, endsAt - 300000L);
            }

            if (fireAt <= now) {
                // The fire time has passed: drop the entry.
                prefs.edit().remove(key).apply();
                continue;
            }

            // A start that has already passed is clamped to now, while the end and fire time are
            // kept as computed.
            RecordingAlarms.scheduleAlarm(app, id, Math.max(startsAt, now), endsAt, fireAt);
        }
    }
}
