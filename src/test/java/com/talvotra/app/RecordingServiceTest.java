/*
 * Tests the recording alarm channel, the alarm and boot receivers, and RecordingForegroundService
 * against Robolectric's alarm manager, looper and preferences. Alarms are kept in the alarms
 * preferences file as fire:end strings, optionally followed by the missed cutoff, keyed by
 * recording id and backed by exact alarms. A fired alarm or a replan claims the recording in
 * RecordingForeground.recordings and starts the service with ACQUIRE. The service then holds a
 * wake lock, shows the recording_status notification and starts a capture engine; it stops on
 * release or when its sweep finds nothing near. Claims, pending ids, ChannelRetry.channels and the
 * entry-point hook are static, so they are reset after every test.
 */
package com.talvotra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import app.recording.ChannelRetry;
import app.recording.RecordingAlarms;
import app.recording.RecordingForeground;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;

import testing.Reply;

@RunWith(RobolectricTestRunner.class)
public class RecordingServiceTest {
    private static final String APP = "com.talvotra.app.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
    /**
     * Alias of the static claim map, from recording id to end time in ms.
     */
    private final Map<Integer, Long> claimed = RecordingForeground.recordings.endTimes;
    /**
     * JUnit makes a new instance for each test, so now is taken fresh and every time below is an
     * offset from it.
     */
    private final long now = System.currentTimeMillis();

    @Before
    public void exactAlarmsAllowed() {
        // Exact alarms are allowed by default; the failure test turns them off to reach its last
        // case.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
    }

    @After
    public void resetStatics() {
        // These stores outlive a test, so they are cleared to keep the tests independent.
        claimed.clear();
        RecordingForeground.recordings.missedCutoffs.clear();
        RecordingForeground.pendingIds.pending.clear();
        RecordingForeground.pendingIds.active.clear();
        RecordingForeground.pendingIds.deferred = false;
        ChannelRetry.channels.clear();
        DartExecutor.onEntrypoint = null;
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, 0);
    }

    private Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    private Intent action(String action) {
        return new Intent(app, RecordingForegroundService.class).setAction(APP + action);
    }

    private ServiceController<RecordingForegroundService> start(Intent intent) {
        return Robolectric.buildService(RecordingForegroundService.class, intent).create().startCommand(0, 0);
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void alarmChannelSchedulesRemovesAndOpensSettings() {
        DartExecutor dart = Robolectric.buildActivity(MainActivity.class).setup().get().getFlutterEngine().getDartExecutor();
        String ch = "talvotra/recording_alarm";
        // Draining the services started during activity setup leaves the queue empty, so the next
        // nextService() sees only what the alarm calls start.
        while (nextService() != null) { }
        Reply set = Reply.call(dart, ch, "scheduleAlarm",
                Map.of("recordingId", 7, "fireAtMs", now + 600000, "endsAtMs", now + 3600000, "missedCutoffMs", now + 3300000));
        assertEquals(true, set.value);
        // The alarm is set for fireAtMs, and a REPLAN_NEARBY service start follows both scheduling
        // and removal.
        assertEquals(now + 600000, alarms.peekNextScheduledAlarm().triggerAtTime);
        assertEquals(APP + "RECORDING_REPLAN_NEARBY", nextService().getAction());

        assertTrue(Reply.call(dart, ch, "removeAlarm", Map.of("recordingId", 7)).done);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Removal also deletes the stored entry.
        assertTrue(prefs("talvotra_recording_alarms").getAll().isEmpty());
        assertEquals(APP + "RECORDING_REPLAN_NEARBY", nextService().getAction());

        // The exact-alarm settings screen opens and the call answers true.
        assertEquals(true, Reply.call(dart, ch, "openExactAlarmSettings", null).value);
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void firedAlarmAcquiresOnceAndRunsFourHoursWithoutStoredTimes() {
        RecordingAlarms.scheduleAlarm(app, 3, now + 1000, now + 3600000, now + 3000000);
        // Firing the alarm claims 3 with its stored end and missed cutoff, and starts ACQUIRE with
        // the id under captureRecordingId.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        Intent acquire = nextService();
        assertEquals(APP + "RECORDING_ACQUIRE", acquire.getAction());
        assertEquals(3, acquire.getIntExtra("captureRecordingId", -1));
        assertEquals(now + 3600000, (long) claimed.get(3));
        assertEquals(now + 3000000, (long) RecordingForeground.recordings.missedCutoffs.get(3));

        Intent fire = new Intent(app, RecordingAlarmReceiver.class).setAction(APP + "RECORDING_ALARM");
        // A second alarm for the already claimed 3 starts nothing.
        broadcast(fire.putExtra("recordingId", 3));
        assertNull(nextService());
        // Recording 4 has no stored times, so its claim ends four hours out (14400000 ms), within
        // 10 s of slack.
        broadcast(fire.putExtra("recordingId", 4));
        assertTrue(Math.abs(claimed.get(4) - now - 14400000) < 10000);
    }

    @Test
    public void rearmDefaultsTheFireTimeAndDropsPassedOrHaltedEntries() {
        // Boot fills a missing cutoff with end − 300000 but never earlier than the fire time, then
        // drops entries whose cutoff has passed or that carry a halt intent.
        String soon = (now + 600000) + ":";
        prefs("talvotra_recording_alarms").edit()
                .putString("1", soon + (now + 3600000))             // fires 5 minutes before the end
                .putString("2", soon + (now + 720000))              // but not before the start
                .putString("3", (now - 3600000) + ":" + (now + 120000)) // default fire time passed
                .putString("4", soon + (now + 3600000) + ":" + (now - 1))
                .putString("5", soon + (now + 3600000))
                .putString("x", "1:2").commit();
        prefs("talvotra_recording_halt_intents").edit().putString("5", "STOP").commit();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

        // 3 is dropped because its defaulted cutoff, now − 180000, has passed; 4 because its
        // explicit cutoff has passed; 5 because of its stored STOP. x is kept unchanged but gets
        // no alarm, so two alarms remain.
        Map<String, ?> left = prefs("talvotra_recording_alarms").getAll();
        assertEquals(Set.of("1", "2", "x"), left.keySet());
        // 1 gets end − 300000 = now + 3300000. 2 would get now + 420000, earlier than its fire
        // time, so it is raised to now + 600000.
        assertEquals(soon + (now + 3600000) + ":" + (now + 3300000), left.get("1"));
        assertEquals(soon + (now + 720000) + ":" + (now + 600000), left.get("2"));
        assertEquals(2, alarms.getScheduledAlarms().size());
    }

    @Test
    public void bootLaunchesTheAppOnlyWithDartsFlag() {
        // Without the flag in Flutter's shared preferences file, boot launches nothing. The
        // shared_preferences plugin stores Dart's keys there with the flutter. prefix.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(shadowOf(app).getNextStartedActivity());
        prefs("FlutterSharedPreferences").edit().putBoolean("flutter.startup.autoStartOnBoot", true).commit();
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // NEW_TASK is required because the activity is started from a receiver rather than from an
        // activity.
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void serviceRunsInForegroundCapturesRefreshesAndStopsOnRelease() {
        List<DartExecutor> engines = new ArrayList<>();
        List<MethodCall> toDart = new ArrayList<>();
        // The entry-point hook collects each executor started with recordingCaptureMain, which is
        // how the test reaches the capture engine the service creates.
        DartExecutor.onEntrypoint = (executor, entry) -> {
            if (entry.dartEntrypointFunctionName.equals("recordingCaptureMain")) engines.add(executor);
        };
        // acquire claims 5 and queues the ACQUIRE start that the next line runs.
        RecordingForeground.acquire(app, 5, now + 3600000, now + 3000000L, true);
        ServiceController<RecordingForegroundService> sc = start(nextService());
        RecordingForegroundService service = sc.get();
        assertEquals("recording_status", shadowOf(service).getLastForegroundNotification().getChannelId());
        // While recording, the service runs in the foreground on recording_status and holds a wake
        // lock.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Idling the main looper lets the service start the capture engine.
        ShadowLooper.idleMainLooper();
        DartExecutor dart = engines.get(0);
        dart.dart = (channel, call, result) -> toDart.add(call);
        // When that engine reports ready, the service sends capture for recording 5 with no halt
        // intent.
        Reply.call(dart, "talvotra/recording_fg_service", "captureEngineReady", null);
        assertEquals("capture", toDart.get(0).method);
        assertEquals(5, (int) toDart.get(0).<Integer>argument("recordingId"));
        assertNull(toDart.get(0).argument("haltIntent"));

        prefs("recording_language").edit().putString("languageCode", "fr").commit();
        // On REFRESH_LOCALE the service reads the language from its own preferences file and
        // re-posts notification 4711 in French.
        sc.withIntent(action("RECORDING_REFRESH_LOCALE")).startCommand(0, 1);
        Notification shown = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4711);
        assertEquals("Enregistrement", shown.extras.getString(Notification.EXTRA_TITLE));

        RecordingForeground.release(app, 5);
        // The release intent stops the service: foreground is off, it has stopped itself, the wake
        // lock is released, and the capture engine's Dart handler is cleared.
        sc.withIntent(nextService()).startCommand(0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNull(dart.dart);
    }

    @Test
    public void replanStartsANearbyAlarmOnTimeInsteadOfItsAlarm() throws InterruptedException {
        RecordingAlarms.scheduleAlarm(app, 9, now + 30000, now + 3600000, now + 3300000);
        start(action("RECORDING_REPLAN_NEARBY"));
        // The loop waits up to 400 × 5 ms = 2 s for the replan work to post to the main looper
        // before idling it.
        for (int i = 0; i < 400 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(5);
        ShadowLooper.idleMainLooper();
        // Nothing starts yet, because the alarm is still 30 s away.
        assertNull(nextService());
        // After 30 s of looper time the service starts ACQUIRE for 9 on its own and cancels the
        // alarm.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Intent acquire = nextService();
        assertEquals(APP + "RECORDING_ACQUIRE", acquire.getAction());
        assertEquals(9, acquire.getIntExtra("recordingId", -1));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(claimed.containsKey(9));
    }

    /**
     * Claims id with the given cutoff, makes startForeground throw error, and checks that the
     * claim is undone.
     */
    private void failStart(int id, long cutoff, Exception error) {
        RecordingForeground.acquire(app, id, now + 3600000, cutoff, true);
        ServiceController<RecordingForegroundService> sc =
                Robolectric.buildService(RecordingForegroundService.class, nextService()).create();
        shadowOf(sc.get()).setThrowInStartForeground(error);
        sc.startCommand(0, 0);
        assertFalse(claimed.containsKey(id));
    }

    @Test
    public void refusedStartRetriesOnceAMinuteLaterElseMarksFailed() {
        Exception refused = new ForegroundServiceStartNotAllowedException("refused");
        failStart(1, now + 3000000, refused);
        // A refusal with time left schedules one retry about 60000 ms later, within 10 s, and
        // records no failure yet.
        assertTrue(Math.abs(alarms.getNextScheduledAlarm().triggerAtTime - now - 60000) < 10000);
        // The retry keeps the recording's end and missed cutoff.
        assertTrue(prefs("talvotra_recording_alarms").getString("1", "").endsWith(":" + (now + 3600000) + ":" + (now + 3000000)));
        assertTrue(RecordingAlarms.loadStartupFailures(app).isEmpty());

        failStart(1, now + 3000000, refused);                  // the retry was used
        failStart(2, now + 3000000, new IllegalStateException()); // not a refusal
        failStart(3, now + 30000, refused);                    // the retry would miss the cutoff
        // With exact alarms disallowed no retry can be set, so 4 fails as well.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        failStart(4, now + 3000000, refused);
        // No alarm remains, not even the first retry for 1. All four ids are in the failure store,
        // and one notification, 4712, reports it.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals(Set.of(1, 2, 3, 4), RecordingAlarms.loadStartupFailures(app));
        Notification failed = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(4712);
        assertEquals("A scheduled recording could not start", failed.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void sweeperDropsClaimsStaleFor15MinutesAndStopsWhenNothingIsNear() {
        // Claim 1 ended 960000 ms (16 min) ago and claim 2 600000 ms (10 min) ago. After a minute
        // of sweeping, only the claim past 15 minutes is gone, and the wake lock stays held.
        claimed.put(1, now - 960000);
        claimed.put(2, now - 600000);
        RecordingForegroundService service = Robolectric.buildService(RecordingForegroundService.class).create().get();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idleFor(Duration.ofMinutes(1));
        assertEquals(Set.of(2), claimed.keySet());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        claimed.clear();
        // With no claims, an alarm 240000 ms (4 min) away still keeps the service running. Once it
        // is removed, the next sweep stops the service.
        RecordingAlarms.scheduleAlarm(app, 3, now + 240000, now + 3600000, now + 3300000);
        looper.idleFor(Duration.ofMinutes(1));
        assertFalse(shadowOf(service).isStoppedBySelf());
        RecordingAlarms.removeAlarm(app, 3);
        looper.idleFor(Duration.ofMinutes(1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
