/*
 * Stand-in for the Flutter embedding's FlutterRenderer. It draws nothing; it numbers the textures
 * it hands out, from 0 up, as the engine does.
 */
package io.flutter.embedding.engine.renderer;

import io.flutter.view.TextureRegistry;

import java.util.concurrent.atomic.AtomicLong;

public final class FlutterRenderer implements TextureRegistry {
    private final AtomicLong nextTextureId = new AtomicLong(0L);

    @Override
    public SurfaceTextureEntry createSurfaceTexture() {
        final long id = nextTextureId.getAndIncrement();
        return new SurfaceTextureEntry() {
            @Override
            public long id() {
                return id;
            }

            @Override
            public void release() {}
        };
    }
}
