/*
 * Function0 run to flush the shared sets: it switches them to direct mode, moves every queued id
 * into the active set and calls notifyRecording for each on the RecordingController held in field
 * k.
 */
package app.recording;

import java.util.AbstractCollection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import kotlin.jvm.functions.Function0;

import state.PendingSets;

/**
 * Marks the pending set as flushed, moves every queued id to the active set and notifies each of them.
 */
public final class FlushRecordingsTask extends b4.f_2 implements Function0 {
    public FlushRecordingsTask(int arity, Object receiver, Class owner, String name, String signature, int flags, int extra) {
        super(arity, receiver, owner, name, signature, flags, extra);
    }

    public final Object invoke() {
        RecordingController that = (RecordingController) this.k;

        PendingSets set = RecordingForeground.pendingIds;
        // Set before notifying, so addRecording calls made during or after the flush skip the
        // queue and notify directly.
        set.deferred = true;
        AbstractCollection collection = (LinkedHashSet) set.pending;
        List ints = N3.k_2.m0(collection);
        collection.clear();
        N3.q_2.Y((HashSet) set.active, ints);
        for (Number num : (List<Number>) ints) {
            that.notifyRecording(num.intValue());
        }
        return M3.k_2.a;
    }
}
