/*
 * Copies text to the clipboard flagged as sensitive and schedules clearOwnClipboard on the main
 * looper after a delay the caller gives. Both methods share ClipboardState. Copying records the
 * text and resets clearDue. Clearing compares the live clipboard with the recorded text before
 * touching anything.
 */
package app.recording

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import app.clipboard.ClipboardState
import com.talvotra.app.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Clipboard hygiene for one [MainActivity]: text copied through
 * [copySensitiveText] is marked sensitive and cleared again later if the
 * clipboard still holds it.
 */
class ClipboardHelper(private val activity: MainActivity) {

	/** What was copied and whether clearing it is due — see [ClipboardState]. */
	private val clipboardState = ClipboardState()

	val handler = Handler(Looper.getMainLooper())
	/**
	 * Kept as a single instance so that removeCallbacks can find and cancel a clear posted by an
	 * earlier copy. Running it makes the clear due; if the clipboard cannot be read then, the
	 * next focus regained clears it.
	 */
	val clearClipboardTask = Runnable { clipboardState.clearDue = true; clearOwnClipboard() }

	/**
	 * Clears the clipboard if a clear is due and it still holds, under the
	 * "TalvoTra" label, exactly the text copied by [copySensitiveText].
	 */
	fun clearOwnClipboard() {
		val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
		val primaryClip = try { clipboard.primaryClip } catch (e: Exception) { null }
		val hasPrimaryClip = primaryClip != null
		val clipLabel = primaryClip?.description?.label
		val clipText = primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.text

		val copiedText = clipboardState.copiedText
		if (copiedText != null && clipboardState.clearDue && hasPrimaryClip) {
			// The state is reset before the comparison, so a clip the user has replaced is never
			// checked again on a later run.
			clipboardState.copiedText = null
			clipboardState.clearDue = false
			// Example: the app copies "abc", then the user copies "xyz" elsewhere; the text no
			// longer matches, so the user's clip stays.
			if (clipLabel?.toString() == "TalvoTra" && clipText?.toString() == copiedText) {
				try {
					// API 28 can empty the clipboard. Older versions cannot, but
					// setting an empty plain-text clip replaces our string.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
						clipboard.clearPrimaryClip()
					} else {
						clipboard.setPrimaryClip(ClipData.newPlainText("", ""))
					}
				} catch (e: Exception) {
				}
			}
		}
	}

	/**
	 * Puts [text] on the clipboard marked sensitive, remembers it for
	 * [clearOwnClipboard] and replaces any pending clear with a new one.
	 * @param purgeDeadline Delay in milliseconds until [clearOwnClipboard] runs.
	 */
	fun copySensitiveText(purgeDeadline: Long, text: String) {
		val clip = ClipData.newPlainText("TalvoTra", text)
		val extras = PersistableBundle()
		// This extras key tells the system to hide the content in clipboard previews.
		extras.putBoolean("android.content.extra.IS_SENSITIVE", true)
		clip.description.extras = extras
		val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
		clipboard.setPrimaryClip(clip)
		clipboardState.copiedText = text
		clipboardState.clearDue = false
		// Cancels any pending clear, so a second copy restarts the timer instead of letting the
		// first deadline fire.
		handler.removeCallbacks(clearClipboardTask)
		handler.postDelayed(clearClipboardTask, purgeDeadline)
	}

	/**
	 * Answers talvotra/clipboard: "copySensitiveText" with {text, purgeDeadline} (milliseconds)
	 * copies and answers null; other methods are not implemented.
	 */
	fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
		when (call.method) {
			"copySensitiveText" -> {
				val text = call.argument<String>("text")
				val purgeDeadline = call.argument<Number>("purgeDeadline")
				if (text == null || purgeDeadline == null) {
					result.error("INVALID_ARGUMENT", "text and purgeDeadline are required", null)
					return
				}
				copySensitiveText(purgeDeadline.toLong(), text)
				result.success(null)
			}
			else -> result.notImplemented()
		}
	}

}
