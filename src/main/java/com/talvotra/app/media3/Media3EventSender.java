/*
 * Sends event maps to the channel's listener on the main thread. The constructor registers a
 * handler that stores the listening sink in onListen and clears it in onCancel. send moves to the
 * main looper when called from another thread, and dispose ends the stream, unregisters the
 * handler and discards queued sends.
 */
package com.talvotra.app.media3;

import C3.f_2;
import C3.g_2;
import C3.h_2;
import C3.i_2;
import C3.j_2;

import M1.v;

import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import util.Strings;

/**
 * Per-handle EventChannel sender for the native Media3 player.
 *
 * One EventChannel per player handle (the handle id is part of the channel
 * name), a sink that is dropped on cancel so later sends are ignored, and
 * delivery on the main thread.
 */
public final class Media3EventSender {

    private g_2 sink;
    private final j_2 channel;

    private final Handler main;
    /**
     * Never reset, so after dispose, send returns at once and any queued delivery finds the flag
     * set.
     */
    private boolean disposed;

    public Media3EventSender(f_2 messenger, int id) {
        main = new Handler(Looper.getMainLooper());
        channel = new j_2(messenger, Strings.withId(id, "com.talvotra.app/media3/events/"));
        channel.a(new i_2() {
            @Override public void onListen(Object args, g_2 s) { sink = s; }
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
        ((h_2) sink).a(payload);
    }

    public final void dispose() {
        disposed = true;
        if (sink != null) {
            // End the stream; the channel's active sink is only cleared if it
            // is still this one.
            h_2 impl = (h_2) sink;
            v handler = impl.b;
            if (!impl.a.getAndSet(true) && ((AtomicReference) handler.l_2).get() == impl) {
                j_2 owner = (j_2) handler.m;
                owner.a.F(owner.b, null);
            }
        }
        sink = null;
        channel.a(null);
        main.removeCallbacksAndMessages(null);
    }
}
