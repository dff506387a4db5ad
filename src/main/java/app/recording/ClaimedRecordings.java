/*
 * The recordings claimed for the foreground service, keyed by recording id: j holds each claim's
 * end time and k its missed cutoff, when one was given.
 */
package app.recording;

import java.util.LinkedHashMap;

public final class ClaimedRecordings {
    public LinkedHashMap<Integer, Long> j;
    public LinkedHashMap<Integer, Long> k;

    /**
     * Records the claim, replacing earlier times for the same id; returns true only when the id
     * was not claimed before, so a failed start undoes only a claim this call added.
     */
    public boolean F(int recordingId, long endsAtMs, Long missedCutoffMs) {
        boolean added = j.put(recordingId, endsAtMs) == null;
        if (missedCutoffMs != null) {
            k.put(recordingId, missedCutoffMs);
        }
        return added;
    }
}
