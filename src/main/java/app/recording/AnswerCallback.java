/*
 * Turns an owner query's Answer into an action in one of two modes, chosen by constructor argument
 * order. Mode 0 replies to a haltCapture call with a status string. Mode 1 releases a recording
 * that is neither active nor pending before passing the answer on to another callback.
 */
package app.recording;

import android.content.Context;

import java.util.HashSet;
import java.util.LinkedHashSet;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import io.flutter.plugin.common.MethodChannel;

public final class AnswerCallback implements Function1 {

    // 0: replies to a haltCapture call; otherwise forwards the answer to a callback.
    public final int mode;
    public final int recordingId;
    public final Context context;
    /**
     * Holds a MethodChannel.Result in mode 0 and a Function1 in mode 1; invoke casts it according
     * to mode.
     */
    public final Object result;

    /**
     * The argument order (int, Context, Function1) selects mode 1.
     */
    public AnswerCallback(int recordingId, Context context, Function1 onAnswer) {
        mode = 1;
        this.recordingId = recordingId;
        this.context = context;
        this.result = onAnswer;
    }

    /**
     * The argument order (Context, int, Result) selects mode 0.
     */
    public AnswerCallback(Context context, int recordingId, MethodChannel.Result result) {
        mode = 0;
        this.context = context;
        this.recordingId = recordingId;
        this.result = result;
    }

    @Override
    public Object invoke(Object p1) {
        switch (mode) {
            case 0: {
                final var callResult = (MethodChannel.Result) result;
                final var o = (Answer) p1;
                // Only a YES answer removes the recording's stored state before replying.
                if (o == Answer.YES) {
                    RecordingForeground.removeRecording(context, recordingId);
                }
                callResult.success(switch (o) {
                    case YES -> "halted";
                    case NO -> "notOwned";
                    default -> "unknown";
                });
                return Unit.INSTANCE;
            }
            default: {
                final var onAnswer = (Function1) result;
                final var o = (Answer) p1;
                // On NO, the recording is released only if it is in neither pending nor
                // active, so a running or queued recording is left alone; the answer is
                // forwarded in every case.
                if (o == Answer.NO) {
                    final var records = RecordingForeground.pendingIds;
                    if (!((LinkedHashSet) records.pending).contains(recordingId)
                            && !((HashSet) records.active).contains(recordingId)) {
                        RecordingForeground.release(context, recordingId);
                    }
                }
                onAnswer.invoke(o);
                return Unit.INSTANCE;
            }
        }
    }
}
