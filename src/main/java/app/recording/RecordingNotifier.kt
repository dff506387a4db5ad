/*
 * Posts recording status notifications and sends best-effort requests to
 * RecordingForegroundService, each as a startService call carrying an action string. Posting and
 * locale refresh both run ensureNotificationChannel first. On API 26+ that call creates the
 * channel with labels taken from RecordingAlarms.localizedContext, so the text follows the app
 * language. A failed service start is logged rather than thrown, and a missing notification
 * permission drops the notification.
 */
package app.recording

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import com.talvotra.app.R
import com.talvotra.app.RecordingForegroundService

/** Notifications and status text for the recording foreground service. */
internal object RecordingNotifier {

	private const val CHANNEL_ID = "recording_status"
	/**
	 * Every status notification uses this one ID, so each post replaces the previous one instead
	 * of stacking.
	 */
	private const val STATUS_NOTIFICATION_ID = 4712

	/** Asks the foreground service to re-plan after a nearby alarm change. */
	@JvmStatic
	fun requestReplan(context: Context) {
		try {
			context.startService(
				Intent(context, RecordingForegroundService::class.java)
					.setAction("com.talvotra.app.RECORDING_REPLAN_NEARBY")
			)
		} catch (e: RuntimeException) {
			// The service start can be refused; this is only logged.
			Log.w("RecordingFgService", "alarm-change notice not delivered ($e); the next claim change will pick it up")
		}
	}

	/** Posts a status notification on the recording channel. */
	@JvmStatic
	fun showStatusNotification(context: Context, title: String, text: String?) {
		ensureNotificationChannel(context)
		val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		// Fallback for an empty title: a title of "" is shown as this localized string instead.
		val untitled = RecordingAlarms.localizedContext(context).getString(R.string.recording_notification_untitled)
		val builder = if (Build.VERSION.SDK_INT >= 26) Notification.Builder(context, CHANNEL_ID) else Notification.Builder(context)
		builder.setContentTitle(title.ifEmpty { untitled })
		builder.setSmallIcon(android.R.drawable.ic_media_play)
		// flag 16 (Notification.FLAG_AUTO_CANCEL)
		builder.setAutoCancel(true)
		builder.setPriority(Notification.PRIORITY_DEFAULT)
		// A null text leaves the body unset instead of blank.
		if (text != null) builder.setContentText(text)
		try {
			manager.notify(STATUS_NOTIFICATION_ID, builder.build())
		} catch (e: SecurityException) {
			// POST_NOTIFICATIONS missing — silently skip.
		}
	}

	/**
	 * Re-creates the notification channel in the current app language and asks
	 * the service to refresh its locale — best effort like [requestReplan].
	 */
	@JvmStatic
	fun refreshLocale(context: Context) {
		ensureNotificationChannel(context)
		try {
			context.startService(
				Intent(context, RecordingForegroundService::class.java)
					.setAction("com.talvotra.app.RECORDING_REFRESH_LOCALE")
			)
		} catch (e: RuntimeException) {
			Log.w("RecordingFgService", "locale refresh not delivered ($e); the next claim change will pick it up")
		}
	}

	@JvmStatic
	fun ensureNotificationChannel(context: Context) {
		// Notification channels exist only from API 26, so earlier versions skip creating one.
		if (Build.VERSION.SDK_INT < 26) return
		val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
		val localized = RecordingAlarms.localizedContext(context)
		val channel = NotificationChannel(
			CHANNEL_ID, localized.getString(R.string.recording_notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT
		).apply {
			description = localized.getString(R.string.recording_notification_channel_desc)
		}
		// If the channel already exists, the platform keeps it and only updates its name and
		// description, which is how refreshLocale relabels it in the current language.
		manager.createNotificationChannel(channel)
	}

}
