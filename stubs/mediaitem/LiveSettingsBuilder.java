/*
 * Stand-in for Media3's MediaItem.LiveConfiguration.Builder (androidx.media3.common): the live-playback settings being built.
 */
package mediaitem;

public final class LiveSettingsBuilder {
    public LiveSettingsBuilder() {}
}
