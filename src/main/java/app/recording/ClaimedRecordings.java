/*
 * The recordings claimed for the foreground service, keyed by recording id: endTimes holds each
 * claim's end time and missedCutoffs its missed cutoff, when one was given.
 */
package app.recording;

import java.util.LinkedHashMap;

public final class ClaimedRecordings {
    public LinkedHashMap<Integer, Long> endTimes;
    public LinkedHashMap<Integer, Long> missedCutoffs;

    /**
     * Records the claim, replacing earlier times for the same id; returns true only when the id
     * was not claimed before, so a failed start undoes only a claim this call added.
     */
    public boolean claim(int recordingId, long endsAtMs, Long missedCutoffMs) {
        boolean added = endTimes.put(recordingId, endsAtMs) == null;
        if (missedCutoffMs != null) {
            missedCutoffs.put(recordingId, missedCutoffMs);
        }
        return added;
    }
}
