/*
 * Both checks share one code table. verdictForHttp tests its cases in a fixed order, so a code
 * that matches an earlier case never reaches isRefusal.
 */
package com.talvotra.app.media3;

import java.util.Set;

import kotlin.collections.SetsKt;

/**
 * Classifies rejected HTTP requests: whether a response is a refusal that
 * must not be retried, and the verdict word for a failed response.
 */
public final class RefusalPolicy {

    public static final RefusalPolicy INSTANCE = new RefusalPolicy();

    /** 4xx codes that are never treated as a refusal. */
    private static final Set<Integer> NOT_REFUSALS = SetsKt.setOf(new Integer[] {401, 403, 404, 408, 410, 429});

    private RefusalPolicy() {}

    /**
     * A refusal is a 4xx response to the first request whose code is not in
     * {@link #NOT_REFUSALS}.
     */
    public final boolean isRefusal(int code, boolean first) {
        // For example, 400 on the first request is a refusal, 400 on a later request is not, and
        // 429 never is.
        return first
                && code >= 400
                && code < 500
                && !NOT_REFUSALS.contains(code);
    }

    /**
     * The verdict word for a failed HTTP response: "auth", "gone",
     * "refused" or "network".
     */
    public final String verdictForHttp(int code, boolean first) {
        if (code == 401 || code == 403) return "auth";
        // A 404 on a later request skips this case and also fails isRefusal, so it ends as
        // "network"; 418 on the first request gives "refused".
        if ((code == 404 || code == 410) && first) return "gone";
        if (isRefusal(code, first)) return "refused";
        return "network";
    }
}
