/*
 * Stand-in for the Flutter embedding's FlutterLoader. There is no native library or asset to
 * extract: initialization only records that it was started and, asynchronously on the given
 * handler, that it completed.
 */
package io.flutter.embedding.engine.loader;

import android.content.Context;
import android.os.Handler;

public final class FlutterLoader {
    private boolean started;
    private boolean initialized;

    public boolean initialized() {
        return initialized;
    }

    public void startInitialization(Context applicationContext) {
        started = true;
    }

    public void ensureInitializationComplete(Context applicationContext, String[] args) {
        if (!started) throw new IllegalStateException("ensureInitializationComplete must be called after startInitialization");
        initialized = true;
    }

    public void ensureInitializationCompleteAsync(Context applicationContext, String[] args, Handler callbackHandler, Runnable callback) {
        if (!started) throw new IllegalStateException("ensureInitializationComplete must be called after startInitialization");
        callbackHandler.post(() -> {
            initialized = true;
            callback.run();
        });
    }

    public String findAppBundlePath() {
        return "flutter_assets";
    }
}
