/*
 * Load error policy that stops retries for refused requests. An invalid-response-code error whose
 * code RefusalPolicy counts as a refusal, given the shared first-request flag, gets no retry delay.
 */
package com.talvotra.app.media3;

import datasource.InvalidResponseCodeException;

import java.io.IOException;

import upstream.DefaultLoadErrorPolicy;
import upstream.LoadErrorInfo;

public final class RefusalAwareLoadErrorPolicy extends DefaultLoadErrorPolicy {
    private final OpenState openState;

    public RefusalAwareLoadErrorPolicy(OpenState openState) {
        this.openState = openState;
    }

    @Override
    public long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo) {
        IOException exception = loadErrorInfo.exception;
        if (exception instanceof InvalidResponseCodeException
                && RefusalPolicy.INSTANCE.isRefusal(
                        ((InvalidResponseCodeException) exception).responseCode,
                        openState.getFirstRequest().get())) {
            // C.TIME_UNSET: do not retry.
            return -9223372036854775807L;
        }
        // Every other error, including a response code of 404 or 500, keeps the parent's retry delay.
        return super.getRetryDelayMsFor(loadErrorInfo);
    }

    @Override
    public void onLoadTaskConcluded(long loadTaskId) {}
}
