/*
 * Delayed probe for a parked acquireSocket reply. While the waiter's reply is still in
 * pendingResults, it looks up the playlist's current socket holder, asks the other channels
 * whether that holder is owned, and hands the answer to SocketAnswerCallback.
 */
package app.recording;

import static app.recording.RecordingChannels.pendingResults;

import java.util.Map;

import kotlin.Pair;

public final class SocketRetryTask implements Runnable {

    public final int playlistId;
    public final int recordingId;

    public SocketRetryTask(int playlistId, int recordingId) {
        this.playlistId = playlistId;
        this.recordingId = recordingId;
    }

    @Override
    public void run() {
        var key = new Pair<>(playlistId, recordingId);
        // A reply that was already completed or cancelled has had its key removed, which ends the
        // retry chain here.
        if (pendingResults.containsKey(key)) {
            var pendingRequest = RecordingForeground.gate.requests.get(playlistId);
            var id = (pendingRequest == null) ? null : pendingRequest.id;
            // With no holder recorded the chain stops, and the reply stays parked until
            // releaseSocket, cancelSocketWait or dispose answers it.
            if (id == null) return;
            final int hid = id;
            ChannelRetry.invokeOthers("owns", Map.of(
                            "recordingId", hid),
                    null, 2000L, new SocketAnswerCallback(playlistId, hid, key, recordingId));
        }
    }
}
