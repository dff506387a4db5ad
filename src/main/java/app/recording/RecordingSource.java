/*
 * Source variant for a local file; equality goes through b4.g_2.a on file and hashCode uses file's
 * hash, so instances with equal File values match as keys.
 */
package app.recording;

import java.io.File;

public final class RecordingSource extends RecordingAlarms {
    public final File file;

    public RecordingSource(File file) {
        this.file = file;
    }

    public final boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof RecordingSource)) {
                return false;
            } else {
                var recordingSource = (RecordingSource) other;
                if (!b4.g_2.a(this.file, recordingSource.file)) {
                    return false;
                }
            }
        }
        return true;
    }

    public final int hashCode() {
        // Throws NullPointerException if file is null.
        return this.file.hashCode();
    }

    public final String toString() {
        return "Recording(file=" + this.file + ")";
    }
}
