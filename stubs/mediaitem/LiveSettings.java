/*
 * Stand-in for Media3's MediaItem.LiveConfiguration (androidx.media3.common): a media item's live
 * playback settings, built from a LiveSettingsBuilder.
 */
package mediaitem;

public final class LiveSettings {
    public LiveSettings(LiveSettingsBuilder builder) {}
}
