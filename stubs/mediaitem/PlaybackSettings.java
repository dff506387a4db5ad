/*
 * Stand-in for Media3's MediaItem.LocalConfiguration (androidx.media3.common): where a media item is
 * loaded from. Arguments: uri, MIME type (null to guess), DRM settings (null for none), stream
 * keys, subtitle settings, image duration (C.TIME_UNSET for none). The stand-in source reads only
 * the URI.
 */
package mediaitem;

import android.net.Uri;

import com.google.common.collect.ImmutableList;

import java.util.List;

public final class PlaybackSettings {
    public final Uri uri;

    public PlaybackSettings(Uri uri, String mimeType, Object drm, List<Object> streamKeys,
            ImmutableList<?> subtitles, long imageDurationMs) {
        this.uri = uri;
    }
}
