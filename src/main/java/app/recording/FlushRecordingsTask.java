/*
 * Function0 run to flush the shared sets: it switches them to direct mode, moves every queued id
 * into the active set and calls notifyRecording for each on the RecordingController it is bound to.
 */
package app.recording;

import java.util.AbstractCollection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

import state.PendingSets;

/**
 * Marks the pending set as flushed, moves every queued id to the active set and notifies each of them.
 */
public final class FlushRecordingsTask extends FunctionReferenceImpl implements Function0 {
    public FlushRecordingsTask(int arity, Object receiver, Class owner, String name, String signature, int flags, int extra) {
        super(arity, receiver, owner, name, signature, flags);
    }

    public final Object invoke() {
        RecordingController that = (RecordingController) getBoundReceiver();

        PendingSets set = RecordingForeground.pendingIds;
        // Set before notifying, so addRecording calls made during or after the flush skip the
        // queue and notify directly.
        set.deferred = true;
        AbstractCollection collection = (LinkedHashSet) set.pending;
        List ints = CollectionsKt.toList(collection);
        collection.clear();
        CollectionsKt.addAll((HashSet) set.active, ints);
        for (Number num : (List<Number>) ints) {
            that.notifyRecording(num.intValue());
        }
        return Unit.INSTANCE;
    }
}
