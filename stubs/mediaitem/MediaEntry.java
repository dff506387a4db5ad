/*
 * Stand-in for Media3's MediaItem (androidx.media3.common): arguments are the media id, clipping,
 * local configuration (PlaybackSettings), live settings, metadata and request metadata. The
 * stand-in source reads only the PlaybackSettings.
 */
package mediaitem;

public final class MediaEntry {
    public final PlaybackSettings playback;

    public MediaEntry(String mediaId, ClipSettings clipping, PlaybackSettings playback,
            LiveSettings live, MediaInfo metadata, RequestInfo requestInfo) {
        this.playback = playback;
    }
}
