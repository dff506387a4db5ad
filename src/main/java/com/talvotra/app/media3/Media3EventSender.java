/*
 * Sends event maps to the channel's listener on the main thread. The constructor registers a
 * handler that stores the listening sink in onListen and clears it in onCancel. send moves to the
 * main looper when called from another thread, and dispose ends the stream, unregisters the
 * handler and discards queued sends.
 */
package com.talvotra.app.media3;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.EventChannel.StreamHandler;
import io.flutter.plugin.common.EventChannel;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;

/**
 * Per-handle EventChannel sender for the native Media3 player.
 *
 * One EventChannel per player handle (the handle id is part of the channel
 * name), a sink that is dropped on cancel so later sends are ignored, and
 * delivery on the main thread.
 */
public final class Media3EventSender {

    private EventSink sink;
    private final EventChannel channel;

    private final Handler main;
    /**
     * Never reset, so after dispose, send returns at once and any queued delivery finds the flag
     * set.
     */
    private boolean disposed;

    public Media3EventSender(BinaryMessenger messenger, int id) {
        main = new Handler(Looper.getMainLooper());
        channel = new EventChannel(messenger, "com.talvotra.app/media3/events/" + id);
        channel.setStreamHandler(new StreamHandler() {
            @Override public void onListen(Object args, EventSink s) { sink = s; }
            @Override public void onCancel(Object args)        { sink = null; }
        });
    }

    public final void send(Map<String, ? extends Object> payload) {
        if (disposed) return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The lambda holds the same payload map, not a copy, so the map is read only when the
            // post runs.
            main.post(() -> deliverOnMain(payload));
        } else {
            deliverOnMain(payload);
        }
    }

    private void deliverOnMain(Map<String, ? extends Object> payload) {
        // Checked again on the main thread because dispose or onCancel may have run between the
        // post and its delivery.
        if (disposed || sink == null) return;
        sink.success(payload);
    }

    public final void dispose() {
        disposed = true;
        if (sink != null) {
            // End the stream; the channel's active sink is only cleared if it
            // is still this one.
            sink.endOfStream();
        }
        sink = null;
        channel.setStreamHandler(null);
        main.removeCallbacksAndMessages(null);
    }
}
