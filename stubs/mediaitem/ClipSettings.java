/*
 * Stand-in for Media3's MediaItem.ClippingConfiguration (androidx.media3.common): a media item's
 * clipping, built from a ClipSettingsBuilder. The stand-in clips nothing.
 */
package mediaitem;

public final class ClipSettings {
    public ClipSettings(ClipSettingsBuilder builder) {}
}
