/*
 * Stand-in for Media3's MediaItem.DrmConfiguration.Builder (androidx.media3.common): the DRM settings being built (the stand-in decrypts nothing).
 */
package mediaitem;

public final class DrmSettingsBuilder {
    public DrmSettingsBuilder() {}
}
