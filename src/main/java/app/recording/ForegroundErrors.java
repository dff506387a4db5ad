/*
 * Lists two simple exception class names for failures to start a foreground service.
 */
package app.recording;

import java.util.Set;

import kotlin.collections.SetsKt;

public abstract class ForegroundErrors {
    public static final Set<String> SERVICE_START_ERRORS = SetsKt.setOf(new String[]{"ForegroundServiceStartNotAllowedException", "ForegroundServiceDidNotStartInTimeException"});
}
