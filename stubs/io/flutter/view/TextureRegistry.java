/*
 * Stand-in for the Flutter embedding's TextureRegistry: hands out numbered texture entries.
 */
package io.flutter.view;

public interface TextureRegistry {
    SurfaceTextureEntry createSurfaceTexture();

    interface SurfaceTextureEntry {
        long id();

        void release();
    }
}
