/*
 * Source variant for a local file; equality goes through Intrinsics.areEqual on file and hashCode uses file's
 * hash, so instances with equal File values match as keys.
 */
package app.recording;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

public final class RecordingSource extends ShareableSource {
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
                if (!Intrinsics.areEqual(this.file, recordingSource.file)) {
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
