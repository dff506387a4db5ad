/*
 * The recording foreground service. RECORDING_ACQUIRE puts it in the foreground with a
 * notification on the recording channel, holds a partial wake lock and, with captureRecordingId,
 * hands the id to its RecordingController, which starts the capture engine. When the foreground
 * start is refused, the recording is handed to RecordingForeground.recordOverdue (which arms the
 * one-minute retry or marks it failed) and dropped from the claimed recordings. RECORDING_RELEASE
 * and the one-minute StaleRecordingSweeper stop the service once nothing is claimed and no stored
 * alarm fires soon. RECORDING_REPLAN_NEARBY reads the stored alarms off the main thread and plans,
 * on the main thread, those firing within NEARBY_WINDOW_MS, so each starts on time through runTask
 * while the service runs. RECORDING_REFRESH_LOCALE re-posts the notification in the chosen language.
 */
package com.talvotra.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.recording.AlarmHandler;
import app.recording.DeferredTask;
import app.recording.KeySigner;
import app.recording.RecordingAlarms;
import app.recording.RecordingController;
import app.recording.RecordingForeground;
import app.recording.RecordingNotifier;
import app.recording.ScheduledEntry;
import app.recording.ServiceCompanion;
import app.recording.StaleRecordingSweeper;
import kotlin.jvm.internal.Ref;

public final class RecordingForegroundService extends Service {
    public static final ServiceCompanion Companion = new ServiceCompanion();
    private static final String TAG = "RecordingFgService";
    private static final String CHANNEL_ID = "recording_status";
    private static final int NOTIFICATION_ID = 4711;
    /**
     * Stored alarms whose fire time is at most this far ahead (5 minutes) are planned by the
     * service and keep it running.
     */
    private static final long NEARBY_WINDOW_MS = 300000L;
    /**
     * The wake lock lapses after 5 minutes unless refreshed; the sweeper refreshes it every minute.
     */
    private static final long WAKE_LOCK_TIMEOUT_MS = 300000L;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Reads the stored alarms for RECORDING_REPLAN_NEARBY off the main thread. */
    private final ExecutorService planner = Executors.newSingleThreadExecutor();
    /** The runTask posts of the current plan; a new plan removes them first. */
    private final ArrayList<DeferredTask> planned = new ArrayList<>();
    private final StaleRecordingSweeper sweeper = new StaleRecordingSweeper(this);
    RecordingController controller;
    PowerManager.WakeLock wakeLock;
    boolean foreground;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler.postDelayed(sweeper, 60000L);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action == null) return START_NOT_STICKY;
        switch (action) {
            case "com.talvotra.app.RECORDING_ACQUIRE" -> {
                int recordingId = intent.getIntExtra("recordingId", -1);
                try {
                    goForeground();
                } catch (RuntimeException e) {
                    // The foreground start was refused: the alarm path gets its one-minute retry or
                    // the failure notice, and the id is no longer claimed so the retry is not
                    // dropped as a duplicate.
                    Log.w(TAG, "recording " + recordingId + " could not go to the foreground: " + e);
                    RecordingForeground.recordOverdue(recordingId, this, e.getClass().getSimpleName());
                    RecordingForeground.forget(recordingId);
                    stopIfIdle();
                    return START_NOT_STICKY;
                }
                refreshWakeLock();
                if (intent.hasExtra("captureRecordingId")) {
                    if (controller == null) controller = new RecordingController(this);
                    controller.addRecording(intent.getIntExtra("captureRecordingId", -1));
                }
            }
            case "com.talvotra.app.RECORDING_RELEASE" -> stopIfIdle();
            case "com.talvotra.app.RECORDING_REPLAN_NEARBY" ->
                    planner.execute(new KeySigner(new Ref.BooleanRef(), this, new ArrayList<ScheduledEntry>(), 0));
            case "com.talvotra.app.RECORDING_REFRESH_LOCALE" -> {
                // Only a service already in the foreground has a notification to re-post; the
                // channel was relabelled by RecordingNotifier.refreshLocale before this start.
                if (foreground) {
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
                }
            }
            default -> {
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        tearDown();
        mainHandler.removeCallbacks(sweeper);
        planner.shutdown();
        super.onDestroy();
    }

    private void goForeground() {
        RecordingNotifier.ensureNotificationChannel(this);
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
        foreground = true;
    }

    /** The ongoing notification, titled in the language RecordingAlarms.localizedContext picks. */
    private Notification buildNotification() {
        String title = RecordingAlarms.localizedContext(this).getString(R.string.recording_notification_untitled);
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        return builder.setContentTitle(title)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .build();
    }

    /** Stops the service when no recording is claimed and no stored alarm fires soon. */
    private void stopIfIdle() {
        if (RecordingForeground.recordings.endTimes.isEmpty() && !planNearby()) {
            tearDown();
            stopSelf();
        }
    }

    /**
     * Plans the stored alarms that fire within NEARBY_WINDOW_MS and answers whether there was any.
     */
    public boolean planNearby() {
        Ref.BooleanRef near = new Ref.BooleanRef();
        completeList(near, this, RecordingAlarms.loadAlarms(this));
        return near.element;
    }

    /**
     * Runs on the planner thread: reads the stored alarms into alarms, then hands them to
     * completeList on the main thread.
     */
    public static void processList(Ref.BooleanRef near, RecordingForegroundService service, List alarms) {
        alarms.addAll(RecordingAlarms.loadAlarms(service));
        service.mainHandler.post(new KeySigner(near, service, alarms, 1));
    }

    /**
     * Runs on the main thread: drops the previous plan and posts runTask at the fire time of each
     * alarm that fires within NEARBY_WINDOW_MS and whose missed cutoff has not passed; near tells
     * whether any was planned.
     */
    public static void completeList(Ref.BooleanRef near, RecordingForegroundService service, List alarms) {
        service.dropPlan();
        long now = System.currentTimeMillis();
        for (ScheduledEntry entry : (List<ScheduledEntry>) alarms) {
            if (entry.fireAtMs > now + NEARBY_WINDOW_MS || entry.missedCutoffMs <= now) continue;
            DeferredTask task = new DeferredTask(2, service, entry);
            service.planned.add(task);
            service.mainHandler.postDelayed(task, Math.max(0L, entry.fireAtMs - now));
            near.element = true;
        }
    }

    /**
     * Starts a planned alarm at its fire time, as its own alarm would, and cancels that alarm. An
     * entry no longer stored with the same times (removed or rescheduled) is left alone.
     */
    public static void runTask(RecordingForegroundService service, ScheduledEntry entry) {
        if (!RecordingAlarms.loadAlarms(service).contains(entry)) return;
        AlarmHandler.cancelAlarm(service, entry.id);
        new RecordingAlarmReceiver().onReceive(service, new Intent(service, RecordingAlarmReceiver.class)
                .setAction("com.talvotra.app.RECORDING_ALARM").putExtra("recordingId", entry.id));
    }

    /** Removes the runTask posts of the current plan. */
    private void dropPlan() {
        for (DeferredTask task : planned) {
            mainHandler.removeCallbacks(task);
        }
        planned.clear();
    }

    /** Takes or renews the partial wake lock with its timeout. */
    public void refreshWakeLock() {
        if (wakeLock == null) {
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "talvotra:recording");
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire(WAKE_LOCK_TIMEOUT_MS);
    }

    /**
     * Releases the capture controller (and its engine), the plan, the wake lock and the foreground
     * state.
     */
    public void tearDown() {
        if (controller != null) {
            controller.release();
            controller = null;
        }
        dropPlan();
        if (wakeLock != null) {
            if (wakeLock.isHeld()) wakeLock.release();
            wakeLock = null;
        }
        stopForeground(STOP_FOREGROUND_REMOVE);
        foreground = false;
    }
}
