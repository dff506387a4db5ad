/*
 * Load error policy that stops retries for refused requests. A w_2 error whose l value
 * RefusalPolicy counts as a refusal, given the shared first-request flag, gets no retry delay.
 */
package com.talvotra.app.media3;

import Y.w_2;

import java.io.IOException;

import o0.g_2;
import o0.j_2;

public final class RefusalAwareLoadErrorPolicy extends g_2 {
    private final OpenState openState;

    public RefusalAwareLoadErrorPolicy(OpenState openState) {
        this.openState = openState;
    }

    @Override
    public long getRetryDelayMsFor(j_2 loadErrorInfo) {
        IOException exception = loadErrorInfo.a;
        if (exception instanceof w_2
                && RefusalPolicy.INSTANCE.isRefusal(
                        ((w_2) exception).l,
                        openState.getFirstRequest().get())) {
            // C.TIME_UNSET: do not retry.
            return -9223372036854775807L;
        }
        // Every other error, including a w_2 carrying 404 or 500, keeps the parent's retry delay.
        return super.getRetryDelayMsFor(loadErrorInfo);
    }

    @Override
    public void onLoadTaskConcluded(long loadTaskId) {}
}
