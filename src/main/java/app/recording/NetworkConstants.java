/*
 * Holds the URL schemes treated as stream protocols and a pattern for names such as 0042.ts.
 */
package app.recording;

import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.text.Regex;

public abstract class NetworkConstants {
    public static final Set<String> streamProtocols = SetsKt.setOf(new String[]{"http", "https", "rtmp", "rtmps", "rtsp", "rtsps", "rtp", "udp", "mms", "mmsh", "srt"});
    public static final Regex tsSegmentPattern = new Regex("^\\d+\\.ts$");
}
