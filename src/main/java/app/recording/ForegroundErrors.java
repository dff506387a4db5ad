/*
 * Lists two simple exception class names for failures to start a foreground service.
 */
package app.recording;

import java.util.Set;

import sets.SetUtils;

public abstract class ForegroundErrors {
    public static final Set SERVICE_START_ERRORS = SetUtils.setOf(new String[]{"ForegroundServiceStartNotAllowedException", "ForegroundServiceDidNotStartInTimeException"});
}
