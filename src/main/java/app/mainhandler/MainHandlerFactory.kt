/*
 * Creates a Handler on a given Looper that posts asynchronous messages, reaching the platform
 * factory or constructor by reflection, and falls back to an ordinary Handler when that
 * constructor is absent.
 */
package app.mainhandler

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object MainHandlerFactory {
	@Volatile
	private var choreographer: Choreographer? = null

	// API 28+: Handler.createAsync; older: the (Looper, Callback, async) constructor when present.
	@JvmStatic
	fun createMainHandler(looper: Looper): Handler {
		return if (Build.VERSION.SDK_INT >= 28) {
			val Handler_createAsync = Handler::class.java.getDeclaredMethod(
				"createAsync", Looper::class.java
			)
			Handler_createAsync.invoke(null, looper) as Handler
		} else {
			val Handler_init = try {
				Handler::class.java.getDeclaredConstructor(
					Looper::class.java, Handler.Callback::class.java, Boolean::class.java
				)
			} catch (e: NoSuchMethodException) {
				// Returns from createMainHandler itself, so this fallback Handler posts ordinary
				// synchronous messages.
				return Handler(looper)
			}
			// Null supplies no Callback, and true marks every message as asynchronous.
			Handler_init.newInstance(looper, null, true)
		}
	}

	init {
		// Builds the main-looper handler wrapper; a failure leaves it null.
		val mainHandler = runCatching {
			HandlerWrapper(createMainHandler(Looper.getMainLooper()), false)
		}.getOrNull()
	}
}
