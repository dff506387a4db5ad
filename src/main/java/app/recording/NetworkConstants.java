/*
 * Holds the URL schemes treated as stream protocols and a pattern for names such as 0042.ts.
 */
package app.recording;

import java.util.Set;

public abstract class NetworkConstants {
    public static final Set<String> streamProtocols = s1.a_2.F(new String[]{"http", "https", "rtmp", "rtmps", "rtsp", "rtsps", "rtp", "udp", "mms", "mmsh", "srt"});
    public static final j4.e tsSegmentPattern = new j4.e("^\\d+\\.ts$");
}
