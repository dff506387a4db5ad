/*
 * Built once when the class loads; read only by RecordingController.notifyRecording.
 */
package app.recording;

public abstract class HaltIntentMap {
    // Maps a halt intent's ordinal to its case in RecordingController.notifyRecording.
    public static final int[] haltIntentCases;

    static {
        // Slots left unset stay 0, and notifyRecording throws for case 0; a missing enum constant
        // is caught here and leaves its slot at 0.
        int[] cases = new int[HaltIntent.values().length];
        try {
            HaltIntent stop = HaltIntent.STOP;
            cases[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            HaltIntent stop = HaltIntent.STOP;
            cases[1] = 2;
        } catch (NoSuchFieldError e) {
        }
        haltIntentCases = cases;
    }
}
