/*
 * Turns recording ids into "capture" calls over a Flutter MethodChannel, tracking them in the
 * shared RecordingForeground.pendingIds sets. Before a flush, new ids wait in pending;
 * FlushRecordingsTask then moves them to active and notifies them, and later ids are notified at
 * once. The first addRecording also starts a one-time request with a deferred callback, and
 * release stops the controller and resets the shared sets.
 */
package app.recording;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.talvotra.app.RecordingForegroundService;

import io.flutter.FlutterInjector;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.loader.FlutterLoader;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import state.PendingSets;

public final class RecordingController {
    /**
     * Taken from the service at construction; used for halt-intent lookups and the startup
     * request.
     */
    public final Context appContext;
    public MethodChannel channel;
    public FlutterEngine session;
    /**
     * Set on the first addRecording so the startup request is made at most once, even while
     * session is still null.
     */
    public boolean started;
    public boolean stopped;

    public RecordingController(RecordingForegroundService recordingForegroundService) {
        this.appContext = recordingForegroundService.getApplicationContext();
    }

    public final void addRecording(int recordingId) {
        if (!this.stopped) {
            PendingSets enqueueSet = RecordingForeground.pendingIds;
            LinkedHashSet collection = (LinkedHashSet) enqueueSet.pending;
            HashSet collection2 = (HashSet) enqueueSet.active;

            boolean alreadyActive = collection2.contains(Integer.valueOf(recordingId));
            List iterableIds = CollectionsKt.emptyList();

            // Skip ids already known either way.
            if (!alreadyActive && !collection.contains(Integer.valueOf(recordingId))) {
                if (!enqueueSet.deferred) {
                    // Not flushed yet: queue the id for the flush.
                    collection.add(recordingId);
                } else {
                    // Already flushed: mark it active and notify it right away.
                    collection2.add(Integer.valueOf(recordingId));
                    iterableIds = CollectionsKt.listOf(recordingId);
                }
            }
            // Only the direct path replaces the default list with this id; a queued id waits for
            // the flush.
            for (Number id : (List<Number>) iterableIds) {
                notifyRecording(id.intValue());
            }
            if (this.session == null && !this.started) {
                this.started = true;
                FlutterLoader request = FlutterInjector.instance().flutterLoader();
                boolean initialized = request.initialized();
                Context context = this.appContext;
                if (!initialized) {
                    request.startInitialization(context);
                }
                Handler handler = new Handler(Looper.getMainLooper());

                request.ensureInitializationCompleteAsync(context, null, handler, new DeferredTask(1, this, request));
            }
        }
    }

    public final void release() {
        // Set first, so any addRecording after release returns without queuing or starting
        // anything.
        this.stopped = true;

        PendingSets resetSet = RecordingForeground.pendingIds;
        // The sets are static and shared, so they are reset here for whichever controller runs
        // next.
        resetSet.deferred = false;
        ((LinkedHashSet) resetSet.pending).clear();
        ((HashSet) resetSet.active).clear();

        MethodChannel channel = this.channel;
        if (channel != null) {
            RecordingChannels.dispose(channel);
        }
        // With channel null, notifyRecording sends nothing.
        this.channel = null;
        FlutterEngine session = this.session;
        if (session != null) {
            session.destroy();
        }
        this.session = null;
    }

    /**
     * Sends recordingId and the halt intent name: no intent gives null, case 1 gives "stop", case
     * 2 gives "cancel", and any other case, such as a slot HaltIntentMap left at 0, throws NoWhenBranchMatchedException.
     * Example: an intent with ordinal 1 maps to case 2, so "cancel" is sent.
     */
    public final void notifyRecording(int recordingId) {
        Context it = this.appContext;

        HaltIntent haltIntent = RecordingAlarms.getHaltIntent(it, recordingId);
        MethodChannel channel = this.channel;
        if (channel != null) {
            Pair pair = new Pair("recordingId", Integer.valueOf(recordingId));
            int haltCase;
            if (haltIntent == null) {
                haltCase = -1;
            } else {
                haltCase = HaltIntentMap.haltIntentCases[haltIntent.ordinal()];
            }
            String haltName;
            if (haltCase != -1) {
                if (haltCase != 1) {
                    if (haltCase != 2) {
                        throw new NoWhenBranchMatchedException();
                    }
                    haltName = "cancel";
                } else {
                    haltName = "stop";
                }
            } else {
                haltName = null;
            }

            // No result callback is passed, so replies from the Flutter side are ignored.
            channel.invokeMethod("capture", MapsKt.mapOf(pair, new Pair("haltIntent", haltName)), null);
        }
    }
}
