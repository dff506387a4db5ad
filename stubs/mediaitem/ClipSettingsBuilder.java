/*
 * Stand-in for Media3's MediaItem.ClippingConfiguration.Builder (androidx.media3.common): the clipping settings being built (the stand-in clips nothing).
 */
package mediaitem;

public final class ClipSettingsBuilder {
    public ClipSettingsBuilder() {}
}
