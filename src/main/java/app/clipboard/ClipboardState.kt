/*
 * What ClipboardHelper last copied and whether its scheduled clear has come due.
 */
package app.clipboard

class ClipboardState {
	/** The text last put on the clipboard by the app, or null once handled. */
	var copiedText: String? = null

	/** Set when the scheduled clear runs; a clear happens only while this is true. */
	var clearDue: Boolean = false
}
