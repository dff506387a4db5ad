/*
 * Arms exact alarms for recordings and keeps per-recording state in SharedPreferences stores:
 * alarm times, startup attempt counts, startup failures and halt intents. scheduleAlarm arms an
 * exact wakeup broadcast to RecordingAlarmReceiver and stores "fireAt:endsAt:missedCutoff" under
 * the recording id. loadAlarms reads those entries back, and removeAlarm deletes one and returns
 * its end and cutoff times. After a failed start, armRecording either retries once a minute later
 * or calls markStartupFailed, which drops the attempt count, adds the id to the failure set and
 * shows a localized notification. Each save method clears its store first, so callers must pass
 * the complete map or set.
 */
package app.recording

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.talvotra.app.R
import com.talvotra.app.RecordingAlarmReceiver
import com.talvotra.app.RecordingForegroundService
import java.util.Locale

object RecordingAlarms {
    @JvmField
    val EMPTY_BYTES = ByteArray(0)

    @JvmStatic
    fun loadAlarms(service: RecordingForegroundService): List<ScheduledEntry> {
        val all = service.getSharedPreferences("talvotra_recording_alarms", Context.MODE_PRIVATE).all
        // Entries are dropped if the key is not an integer, the value is not a string, or either
        // of the first two fields does not parse. A missing third field falls back to five minutes
        // before endsAtMs, so endsAtMs 1_000_000 gives a cutoff of 700_000.
        return all.mapNotNull { (key, value) ->
            val id = key.toIntOrNull() ?: return@mapNotNull null
            val parts = (value as? String)?.split(':') ?: return@mapNotNull null
            val fireAtMs = parts.getOrNull(0)?.toLongOrNull() ?: return@mapNotNull null
            val endsAtMs = parts.getOrNull(1)?.toLongOrNull() ?: return@mapNotNull null
            val missedCutoffMs = parts.getOrNull(2)?.toLongOrNull() ?: (endsAtMs - 300_000L)
            ScheduledEntry(id, fireAtMs, endsAtMs, missedCutoffMs)
        }
    }

    @JvmStatic
    fun scheduleAlarm(context: Context, id: Int, fireAtMs: Long, endsAtMs: Long, missedCutoffMs: Long): Boolean {
        // Before Android S, exact alarms need no runtime grant, so the check passes. Returning
        // false here leaves nothing armed and nothing stored.
        val canScheduleExact = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            true
        } else {
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()
        }
        if (!canScheduleExact) return false

        return try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The request code is the recording id, so scheduling the same id again with
            // FLAG_UPDATE_CURRENT replaces the earlier pending intent instead of adding a second
            // alarm.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                id,
                Intent(context, RecordingAlarmReceiver::class.java).apply {
                    action = "com.talvotra.app.RECORDING_ALARM"
                    putExtra("recordingId", id)
                },
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAtMs, pendingIntent)
            // The record is written only after the alarm is set; a SecurityException skips the
            // write and returns false.
            context.getSharedPreferences("talvotra_recording_alarms", Context.MODE_PRIVATE)
                .edit()
                .putString(id.toString(), "$fireAtMs:$endsAtMs:$missedCutoffMs")
                .apply()
            true
        } catch (e: SecurityException) {
            Log.w("RecordingAlarms", "could not arm recording $id: $e")
            false
        }
    }

    @JvmStatic
    fun armRecording(context: Context, id: Int, endsAtMs: Long, missedCutoffMs: Long, error: String?) {
        // Only errors listed in SERVICE_START_ERRORS count as a refused foreground start; null or
        // any other error is UNRELATED and always ends in markStartupFailed.
        val reason = if (error != null && error in ForegroundErrors.SERVICE_START_ERRORS) {
            ArmReason.FOREGROUND_REFUSED
        } else {
            ArmReason.UNRELATED
        }
        val attemptCount = loadStartupAttempts(context)[id] ?: 0
        // One minute ahead of now. If missedCutoffMs is only 30 seconds away, the cutoff check
        // below fails and the recording is marked failed instead.
        val nextFireAtMs = System.currentTimeMillis() + 60_000L
        val canExact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()
        // Retry once, one minute later, when the foreground start was refused and the retry still falls before missedCutoffMs.
        val decision = if (reason != ArmReason.UNRELATED && attemptCount < 1 && canExact && nextFireAtMs < missedCutoffMs) {
            RetryState(nextFireAtMs)
        } else {
            NoArm.INSTANCE
        }
        when (decision) {
            is RetryState -> {
                // The count is raised before scheduling, so a later call for the same id sees
                // attemptCount 1 and gets no second retry. If scheduling fails, markStartupFailed
                // removes the count again.
                val attempts = loadStartupAttempts(context).toMutableMap()
                attempts[id] = (attempts[id] ?: 0) + 1
                saveStartupAttempts(context, attempts)
                val scheduled = scheduleAlarm(context, id, decision.atMs, endsAtMs, missedCutoffMs)
                if (!scheduled) markStartupFailed(context, id)
            }
            is NoArm -> markStartupFailed(context, id)
        }
    }

    @JvmStatic
    fun markStartupFailed(context: Context, id: Int) {
        val attempts = loadStartupAttempts(context)
        // Removing the count means a later armRecording for this id starts again from zero
        // attempts.
        if (id in attempts) {
            saveStartupAttempts(context, attempts - id)
        }
        // The failure set only grows here, and adding an id that is already present changes
        // nothing.
        saveStartupFailures(context, loadStartupFailures(context) + id)
        // The message is resolved through localizedContext, so it follows the stored app language
        // when that language is supported.
        val message = localizedContext(context).getString(R.string.notification_recording_failed_to_start)
        RecordingNotifier.showStatusNotification(context, message, null)
    }

    @JvmStatic
    fun loadStartupFailures(context: Context): Set<Int> {
        // Only keys are read; the boolean values written by saveStartupFailures carry no meaning,
        // and non-integer keys are ignored.
        return context.getSharedPreferences("talvotra_recording_startup_failures", Context.MODE_PRIVATE)
            .all.keys.mapNotNull(String::toIntOrNull).toSet()
    }

    @JvmStatic
    fun saveStartupFailures(context: Context, ids: Set<Int>) {
        context.getSharedPreferences("talvotra_recording_startup_failures", Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply {
                ids.forEach { putBoolean(it.toString(), true) }
            }
            .apply()
    }

    @JvmStatic
    fun loadStartupAttempts(context: Context): Map<Int, Int> = context
        .getSharedPreferences("talvotra_recording_startup_attempts", Context.MODE_PRIVATE)
        .all.mapNotNull { (key, value) ->
            val id = key.toIntOrNull() ?: return@mapNotNull null
            // Values not stored as Int are skipped, along with their ids.
            val count = value as? Int ?: return@mapNotNull null
            id to count
        }.toMap()

    @JvmStatic
    fun saveStartupAttempts(context: Context, attempts: Map<Int, Int>) {
        context.getSharedPreferences("talvotra_recording_startup_attempts", Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply { attempts.forEach { (id, count) -> putInt(id.toString(), count) } }
            .apply()
    }

    @JvmStatic
    fun loadHaltIntents(context: Context): Map<Int, HaltIntent> {
        val all = context.getSharedPreferences("talvotra_recording_halt_intents", Context.MODE_PRIVATE).all
        return all.mapNotNull { (key, value) ->
            val id = key.toIntOrNull() ?: return@mapNotNull null
            val raw = value as? String ?: return@mapNotNull null
            // A stored name that matches no HaltIntent constant makes valueOf throw; runCatching
            // turns that into a skipped entry.
            val intent = runCatching { HaltIntent.valueOf(raw) }.getOrNull() ?: return@mapNotNull null
            id to intent
        }.toMap()
    }

    @JvmStatic
    fun saveHaltIntents(context: Context, intents: Map<Int, HaltIntent>) {
        // Like the other save methods, this replaces the whole store, so passing an empty map
        // removes every halt intent.
        context.getSharedPreferences("talvotra_recording_halt_intents", Context.MODE_PRIVATE)
            .edit()
            .clear()
            .apply { intents.forEach { (id, intent) -> putString(id.toString(), intent.name) } }
            .apply()
    }

    @JvmStatic
    fun getHaltIntent(context: Context, id: Int): HaltIntent? =
        loadHaltIntents(context)[id]

    @JvmStatic
    fun localizedContext(context: Context): Context {
        val systemLanguage = context.resources.configuration.locales[0].language
        val supported = SupportedLocales.SUPPORTED_LOCALES
        // The saved languageCode wins if SUPPORTED_LOCALES contains it, then the system's primary
        // language if supported; otherwise an empty code is used.
        val language = context.getSharedPreferences("recording_language", Context.MODE_PRIVATE)
            .getString("languageCode", null)
            ?.takeIf(supported::contains)
            ?: systemLanguage.takeIf(supported::contains)
            ?: ""
        // The configuration is copied so the resources of the passed context are left unchanged;
        // only the returned context carries the chosen locale.
        val config = Configuration(context.resources.configuration)
        config.setLocale(Locale(language))
        return context.createConfigurationContext(config)
    }

    @JvmStatic
    fun openExactAlarmSettings(context: Context): Boolean {
        val packageUri = Uri.parse("package:${context.packageName}")
        // On S and later the exact-alarm permission screen is tried first, then the app details
        // screen. The first one that starts returns true, and false means neither could be opened.
        val candidates = buildList {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                add(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, packageUri))
            }
            add(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri))
        }
        for (intent in candidates) {
            try {
                // FLAG_ACTIVITY_NEW_TASK lets this start from a context that is not an Activity.
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return true
            } catch (_: ActivityNotFoundException) {
                // fall through to the next settings screen
            }
        }
        return false
    }

    @JvmStatic
    fun removeAlarm(context: Context, id: Int): FiredEvent? {
        val value = context.getSharedPreferences("talvotra_recording_alarms", Context.MODE_PRIVATE)
            .getString(id.toString(), null)
        // The entry is removed even when its value is missing or unparsable, so a null return
        // still leaves no stored alarm for this id.
        context.getSharedPreferences("talvotra_recording_alarms", Context.MODE_PRIVATE)
            .edit()
            .remove(id.toString())
            .apply()
        val parts = value?.split(':') ?: return null
        // The fire time is not needed here; the cutoff default matches loadAlarms, five minutes
        // before endsAtMs.
        val endsAtMs = parts.getOrNull(1)?.toLongOrNull() ?: return null
        val missedCutoffMs = parts.getOrNull(2)?.toLongOrNull() ?: (endsAtMs - 300_000L)
        return FiredEvent(endsAtMs, missedCutoffMs)
    }
}
