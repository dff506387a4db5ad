/*
 * What MainActivity.shareableUri sorts a URL into: a network stream, a recording file, or nothing
 * that may be shared.
 */
package app.recording;

public abstract sealed class ShareableSource permits NetworkSource, RecordingSource, NoSource {
}
