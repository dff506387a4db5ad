/*
 * One method-call handler for two channels, chosen by kind. Kind 2 serves talvotra/app_signature
 * through AppSignature. Kind 4 serves talvotra/recording_alarm: scheduleAlarm arms a recording's
 * exact alarm and answers whether it was set, removeAlarm cancels the alarm and drops its stored
 * times, and openExactAlarmSettings opens the system screen for the exact-alarm permission. After
 * a schedule or a removal the service is asked to re-plan the alarms that fire soon.
 */
package app.recording;

import static app.recording.RecordingChannels.requireInt;
import static app.recording.RecordingChannels.requireLong;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.talvotra.app.RecordingAlarmReceiver;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Locale;

public final class AlarmHandler implements MethodChannel.MethodCallHandler {
    public final Context context;
    /**
     * 2 answers app-signature calls; 4 answers recording-alarm calls.
     */
    public final int kind;

    public AlarmHandler(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (kind == 2) {
            AppSignature.onMethodCall(context, call, result);
            return;
        }
        final String method = call.method;
        try {
            switch (method) {
                case "scheduleAlarm" -> {
                    final int recordingId = requireInt(call, "recordingId");
                    final boolean scheduled = RecordingAlarms.scheduleAlarm(context, recordingId,
                            requireLong(call, "fireAtMs"), requireLong(call, "endsAtMs"), requireLong(call, "missedCutoffMs"));
                    RecordingNotifier.requestReplan(context);
                    result.success(scheduled);
                }
                case "removeAlarm" -> {
                    final int recordingId = requireInt(call, "recordingId");
                    cancelAlarm(context, recordingId);
                    RecordingAlarms.removeAlarm(context, recordingId);
                    RecordingNotifier.requestReplan(context);
                    result.success(null);
                }
                case "openExactAlarmSettings" -> result.success(RecordingAlarms.openExactAlarmSettings(context));
                default -> result.notImplemented();
            }
        } catch (final Throwable e) {
            result.error(method.toUpperCase(Locale.ROOT) + "_FAILED", "Recording alarm call '" + method + "' failed: " + e.getMessage(), null);
        }
    }

    /**
     * Cancels the exact alarm RecordingAlarms.scheduleAlarm set for the id; the intent matches it by
     * receiver, action and request code.
     */
    public static void cancelAlarm(Context context, int recordingId) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, recordingId,
                new Intent(context, RecordingAlarmReceiver.class).setAction("com.talvotra.app.RECORDING_ALARM"),
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
        if (pendingIntent != null) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
            pendingIntent.cancel();
        }
    }
}
