/*
 * Holds the main-looper Handler that MainHandlerFactory builds, with the flag given beside it.
 */
package app.mainhandler

import android.os.Handler

class HandlerWrapper(val handler: Handler, val immediate: Boolean)
