/*
 * Grants each playlist's socket to one recording at a time. requests holds, per playlist id, the
 * holder (id, and its channel in value), the waiting recording ids in arrival order (result) and
 * each waiter's channel (extras). A playlist with neither holder nor waiters is dropped.
 */
package app.recording;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public final class SocketGate {
    public final HashMap<Integer, PendingRequest> requests = new HashMap<>();

    /**
     * YES when the socket was free (the recording now holds it) or already held by the
     * recording; otherwise the recording joins the waiters once and the answer is NO.
     */
    public OwnerState acquireSocket(int playlistId, int recordingId, MethodChannel channel) {
        PendingRequest request = requests.computeIfAbsent(playlistId, key -> new PendingRequest());
        if (request.id == null) {
            request.id = recordingId;
            request.value = channel;
            return OwnerState.YES;
        }
        if (request.id == recordingId) {
            return OwnerState.YES;
        }
        if (!request.result.contains(recordingId)) {
            request.result.addLast(recordingId);
        }
        request.extras.put(recordingId, channel);
        return OwnerState.NO;
    }

    /**
     * Hands the socket on from holderId to the first waiter and returns the new holder's id; null
     * when holderId does not hold it or nobody waits (then the socket is free).
     */
    public Integer handOver(int playlistId, int holderId) {
        PendingRequest request = requests.get(playlistId);
        if (request == null || request.id == null || request.id != holderId) {
            return null;
        }
        if (request.result.isEmpty()) {
            requests.remove(playlistId);
            return null;
        }
        Integer next = (Integer) request.result.removeFirst();
        request.id = next;
        request.value = request.extras.remove(next);
        return next;
    }

    /** Withdraws a waiter; the holder and the other waiters are left as they are. */
    public void release(int playlistId, int recordingId) {
        PendingRequest request = requests.get(playlistId);
        if (request == null) {
            return;
        }
        request.result.remove((Integer) recordingId);
        request.extras.remove(recordingId);
    }
}
