/*
 * Holds one first-request flag, true at construction, that holders of this object can read and
 * update atomically.
 */
package com.talvotra.app.media3;

import java.util.concurrent.atomic.AtomicBoolean;

public final class OpenState {
    private final AtomicBoolean firstRequest = new AtomicBoolean(true);

    public final AtomicBoolean getFirstRequest() {
        return firstRequest;
    }
}
