/*
 * Acts on the owner query sent by SocketRetryTask. When no channel claims the probed holder, the
 * parked reply under the gate's token is answered true. Either way the probe is scheduled again in
 * 5 seconds for as long as the waiter's reply stays parked.
 */
package app.recording;

import static app.recording.RecordingChannels.mainHandler;
import static app.recording.RecordingChannels.pendingResults;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class SocketAnswerCallback implements Function1 {

    public final int playlistId;
    /**
     * The holder that was probed, not the waiter; the waiter is identified by key and attempt.
     */
    public final int recordingId;
    public final Pair<Integer, Integer> key;
    public final int attempt;

    public SocketAnswerCallback(int playlistId, int recordingId, Pair<Integer, Integer> key, int attempt) {
        this.playlistId = playlistId;
        this.recordingId = recordingId;
        this.key = key;
        this.attempt = attempt;
    }

    @Override
    public Object invoke(Object p1) {
        var responseState = switch ((Answer) p1) {
            case YES -> OwnerState.YES;
            case NO -> OwnerState.NO;
            default -> OwnerState.UNKNOWN;
        };
        var gate = RecordingForeground.gate;
        Integer tokenAfter = null;
        if (responseState == OwnerState.NO) {
            var curRequest = gate.requests.get(playlistId);
            var id = (curRequest == null) ? null : curRequest.id;
            // Handover happens only on NO and only if the holder is unchanged; for example, waiter
            // 7 on playlist 3 probing holder 5 gets NO with the holder still 5, which completes
            // the reply under (3, handOver(3, 5)).
            if ((id != null) && (id == recordingId))
                tokenAfter = gate.handOver(playlistId, recordingId);
        }
        if (tokenAfter != null) {
            var cb = pendingResults.remove(new Pair<>(playlistId, tokenAfter));
            if (cb != null) cb.success(true);
        }
        if (pendingResults.containsKey(key)) {
            mainHandler.postDelayed(new SocketRetryTask(playlistId, attempt), 5000);
        }
        return Unit.INSTANCE;
    }
}
