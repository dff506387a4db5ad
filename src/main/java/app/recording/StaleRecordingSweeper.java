/*
 * A periodic check, run on the service's main handler, that drops recordings whose end time lies
 * more than 15 minutes in the past. Afterwards it either shuts the service down or reschedules
 * itself. The service stops only when none remain and planNearby returns false; otherwise the check
 * refreshes the wake lock and runs again one minute later.
 */
package app.recording;

import android.util.Log;

import com.talvotra.app.RecordingForegroundService;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kotlin.collections.CollectionsKt;

public final class StaleRecordingSweeper implements Runnable {
    public final RecordingForegroundService service;

    public StaleRecordingSweeper(RecordingForegroundService recordingTask) {
        this.service = recordingTask;
    }

    @Override
    public final void run() {
        long nowMs = System.currentTimeMillis();
        LinkedHashMap endTimes = RecordingForeground.recordings.endTimes;
        // Stale ids are collected into a separate map first, because forget removes entries from
        // endTimes and changing it while iterating it would throw ConcurrentModificationException.
        LinkedHashMap stale = new LinkedHashMap();
        for (Map.Entry entry : (Set<Map.Entry>) endTimes.entrySet()) {
            // 900000 ms is 15 minutes; for example, a value of 1000000 becomes stale once now
            // passes 1900000.
            if (((Number) entry.getValue()).longValue() + 900000L < nowMs) {
                stale.put(entry.getKey(), entry.getValue());
            }
        }
        Iterator ids = CollectionsKt.toList(stale.keySet()).iterator();
        while (ids.hasNext()) {
            int id2 = ((Number) ids.next()).intValue();
            Log.w("RecordingFgService", "recording " + id2 + " is past its end and was never handed back — dropping it");
            RecordingForeground.forget(id2);
        }
        boolean z;
        if (RecordingForeground.recordings.endTimes.isEmpty() && !this.service.planNearby()) {
            z = true;
        } else {
            z = false;
        }
        if (z) {
            RecordingForegroundService recordingTask = this.service;
            recordingTask.tearDown();
            recordingTask.stopSelf();
            return;
        }
        this.service.refreshWakeLock();
        // Reposts this same instance, so at most one sweep chain is kept running per call to start
        // it.
        this.service.mainHandler.postDelayed((Runnable) this, 60000L);
    }
}
