/*
 * Hosts the Flutter engine and connects Dart to Android features that need an Activity. These
 * include battery-optimisation status, picture-in-picture control with a stream of mode changes,
 * device class and identity lookups, and window brightness and music volume. It also registers
 * clipboard, key, signature, recording and Media3 playback handlers. Every channel is registered
 * in configureFlutterEngine; the recording channel is released in cleanUpFlutterEngine, and the
 * Media3 plugin and the clipboard clear callback in onDestroy. An external player launch runs from
 * the "launch" call through shareableUri and buildExternalPlayerIntent to startActivityForResult.
 * The Dart result is held in a single pending slot until onActivityResult answers it. The
 * lifecycle callbacks keep a screen-on receiver registered between onStart and onStop, enter PiP
 * on user leave when enabled, and push PiP changes to the event sink.
 */
package com.talvotra.app

import android.Manifest
import android.app.PictureInPictureParams
import android.app.UiModeManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Rational
import android.view.WindowManager

import androidx.core.content.FileProvider

import com.talvotra.app.media3.Media3Plugin

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import app.recording.AppSignature
import app.recording.ChannelHandler
import app.recording.ClipboardHelper
import app.recording.DeviceKeys
import app.recording.NetworkConstants
import app.recording.NetworkSource
import app.recording.NoSource
import app.recording.RecordingChannels
import app.recording.RecordingSource

import java.io.File
import java.net.URI
import java.util.Locale

import kotlin.math.roundToInt

/**
 * The Flutter host activity tying the platform-bound integrations together:
 *
 *  - [Media3Plugin] — Media3 playback on the engine's renderer.
 *  - `talvotra/battery`, `talvotra/pip` — battery-optimisation exemption and
 *    picture-in-picture, hosted here because they need the Activity context.
 *  - [BootReceiver] — registered for `ACTION_SCREEN_ON` while the activity is
 *    started.
 */
class MainActivity : FlutterActivity() {

    /**
     * Created at the end of configureFlutterEngine and disposed in onDestroy, so it is null before
     * configuration and after destruction.
     */
    private var media3Plugin: Media3Plugin? = null

    /**
     * Receiver registered at runtime for ACTION_SCREEN_ON (manifest receivers
     * don't get it).
     */
    private var wakeReceiver: BootReceiver? = null

    private val pipChannelName = "talvotra/pip"
    // Reports PiP enter/exit up to Flutter as an EventChannel stream.
    private val pipModeChannelName = "talvotra/pip_mode"
    /**
     * Set by onListen and cleared by onCancel of the pip_mode stream. Only one sink is kept, so a
     * new listener replaces the old one; while nobody listens, PiP changes are dropped.
     */
    var pipModeSink: EventChannel.EventSink? = null
    private val externalPlayerChannelName = "talvotra/external_player"
    private val deviceClassChannelName = "talvotra/device_class"
    private val deviceIdentityChannelName = "talvotra/device_identity"
    private val deviceOutputChannelName = "talvotra/device_output"
    // Recording method channel, torn down in cleanUpFlutterEngine.
    private var recordingChannel: MethodChannel? = null
    // App-owned clipboard for sensitive text.
    private var sensitiveClipboard: ClipboardHelper? = null

    /**
     * Auto-enter PiP when the user leaves the app via home / recents. Set
     * from Flutter via the `setAutoEnter` method call.
     */
    private var autoEnterPip = false

    /**
     * Pending MethodChannel result for an ACTION_VIEW external player launch.
     * The host replies via `onActivityResult` once the third-party activity
     * returns; null when no launch is in flight.
     *
     * Single slot: a second launch while one is pending is rejected with BUSY.
     */
    private var pendingExternalPlayerResult: MethodChannel.Result? = null

    /**
     * Disposes the channel returned by RecordingChannels.register and clears the field, so a later
     * configureFlutterEngine starts with a fresh registration.
     */
    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        recordingChannel?.let { RecordingChannels.dispose(it) }
        recordingChannel = null
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Every channel below shares this messenger, so each name must be unique; registering a
        // name a second time replaces its earlier handler.
        val messenger = flutterEngine.dartExecutor.binaryMessenger

        // "isIgnoring" answers with a Boolean from PowerManager. "openSettings" tries the global
        // battery-optimisation list and, if that activity can't start, falls back to this app's
        // details screen. An exception escaping either branch, including from the fallback,
        // becomes BATTERY_SETTINGS_UNAVAILABLE.
        MethodChannel(messenger, "talvotra/battery").setMethodCallHandler(ChannelHandler(this, 2))

        MethodChannel(messenger, pipChannelName).setMethodCallHandler(ChannelHandler(this, 3))

        EventChannel(messenger, pipModeChannelName).setStreamHandler(
            object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                    pipModeSink = events
                }

                override fun onCancel(arguments: Any?) {
                    pipModeSink = null
                }
            },
        )

        MethodChannel(messenger, externalPlayerChannelName).setMethodCallHandler(ChannelHandler(this, 4))

        recordingChannel = RecordingChannels.register(messenger, applicationContext, null)

        // Uses the same isTelevision test that blocks PiP entry and auto-enter.
        MethodChannel(messenger, deviceClassChannelName).setMethodCallHandler(ChannelHandler(this, 5))

        MethodChannel(messenger, deviceIdentityChannelName).setMethodCallHandler(ChannelHandler(this, 0))

        val keyContext = applicationContext.applicationContext
        MethodChannel(messenger, "talvotra/device_key").setMethodCallHandler { call, result ->
            DeviceKeys.onMethodCall(keyContext, call, result)
        }

        val signatureContext = applicationContext.applicationContext
        MethodChannel(messenger, "talvotra/app_signature").setMethodCallHandler { call, result ->
            AppSignature.onMethodCall(signatureContext, call, result)
        }

        // Drop the previous clipboard's pending clear before replacing it.
        sensitiveClipboard?.let { clipboard ->
            clipboard.handler.removeCallbacks(clipboard.clearClipboardTask)
        }
        // A new helper bound to this activity is built on each engine configuration; the previous
        // helper's scheduled clear was cancelled just above, before that helper is dropped.
        val clipboard = ClipboardHelper(this)
        MethodChannel(messenger, "talvotra/clipboard").setMethodCallHandler { call, result ->
            clipboard.onMethodCall(call, result)
        }
        sensitiveClipboard = clipboard

        // Brightness values are fractions of full brightness, and volume values are fractions of
        // the STREAM_MUSIC maximum. A set call whose argument isn't a Double changes nothing but
        // still answers success.
        MethodChannel(messenger, deviceOutputChannelName).setMethodCallHandler(ChannelHandler(this, 1))

        // Receives the engine's messenger and renderer together with the application context;
        // released in onDestroy.
        media3Plugin = Media3Plugin(messenger, flutterEngine.renderer, applicationContext)
        // Runs on each engine configuration; the checks inside make it do nothing below API 33 or
        // once the permission is granted.
        requestNotificationPermissionIfNeeded()
    }

    fun handleBatteryCall(call: MethodCall, result: MethodChannel.Result) {
        try {
            when (call.method) {
                "isIgnoring" -> {
                    val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
                    result.success(powerManager.isIgnoringBatteryOptimizations(packageName))
                }
                "openSettings" -> {
                    try {
                        startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                    } catch (e: Exception) {
                        startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:$packageName"),
                            ),
                        )
                    }
                    // Success is sent as soon as a settings screen has started; the user's
                    // choice isn't observed here, so Dart must call isIgnoring again
                    // afterwards.
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        } catch (e: Exception) {
            result.error("BATTERY_SETTINGS_UNAVAILABLE", "Battery settings unavailable", null)
        }
    }

    fun handleTelevisionCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "isTelevision") {
            result.success(isTelevision())
        } else {
            result.notImplemented()
        }
    }

    fun handleAndroidIdCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "getAndroidId") {
            handleGetAndroidId(result)
        } else {
            result.notImplemented()
        }
    }

    fun handleDisplayVolumeCall(call: MethodCall, result: MethodChannel.Result) {
        val arg = call.arguments
        when (call.method) {
            "getBrightness" -> {
                // A negative screenBrightness means the window has no override and follows the
                // system, so the reading falls back to systemBrightness; otherwise the
                // window's own level is returned.
                val screenBrightness = window.attributes.screenBrightness
                result.success(
                    if (screenBrightness < 0f) systemBrightness() else screenBrightness.toDouble(),
                )
            }
            "setVolume" -> {
                val volume = arg as? Double
                if (volume != null) setMusicVolume(volume)
                result.success(null)
            }
            "getVolume" -> result.success(musicVolume())
            "setBrightness" -> {
                val brightness = arg as? Double
                if (brightness != null) {
                    // Floors the level at 0.01, so a request of 0.0 becomes 0.01, while 0.5
                    // stays 0.5.
                    val level = brightness.coerceAtLeast(0.01)
                    // Assigning the params back to window.attributes is what applies the
                    // change to the window.
                    window.attributes = window.attributes.apply {
                        screenBrightness = level.toFloat()
                    }
                }
                result.success(null)
            }
            "clearBrightnessOverride" -> {
                window.attributes = window.attributes.apply {
                    // -1 removes the window override and hands brightness back to the system,
                    // which also makes getBrightness read systemBrightness again.
                    screenBrightness = -1.0f
                }
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cutout modes exist only from API 28, hence the version gate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Let the window extend into the display cutout.
            window.attributes.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
    }

    /**
     * Prepare a URI for ACTION_VIEW. Network URLs with an allowed scheme and a
     * host are passed as-is. A `file:` URI naming a recording directly inside
     * [recordingsDir] whose name matches the recording pattern is mapped via
     * [FileProvider] to a `content://` URI. The Boolean tells whether a read
     * grant is needed. Returns null for anything else or if FileProvider fails.
     */
    private fun shareableUri(url: String): Pair<Uri, Boolean>? {
        val recordingsDir = recordingsDir()
        // Sorts url into NetworkSource, RecordingSource or NoSource. Each return@run leaves this
        // block early with its class, and every path that falls through ends as NoSource.
        val source = run {
            val uri = try {
                // java.net.URI throws on malformed input, such as an unescaped space, and that
                // case becomes NoSource.
                URI(url)
            } catch (e: Exception) {
                return@run NoSource.INSTANCE
            }
            // The scheme is lowercased with Locale.ROOT so that "HTTP" compares equal to "http" on
            // any device locale.
            val scheme = uri.scheme?.lowercase(Locale.ROOT)
            if (scheme in NetworkConstants.streamProtocols) {
                if (!uri.host.isNullOrEmpty()) return@run NetworkSource(url)
            } else if (scheme == "file") {
                if (uri.rawAuthority.isNullOrEmpty()) {
                    val path = uri.path
                    if (!path.isNullOrEmpty()) {
                        try {
                            // Canonicalising both sides resolves ".." segments and symlinks before
                            // the parent comparison, so a path like "recordings/../other.mp4"
                            // fails it. An IOException thrown here is swallowed and ends as
                            // NoSource.
                            val file = File(path).canonicalFile
                            val dir = recordingsDir.canonicalFile
                            // Only files sitting directly in the recordings directory.
                            if (file.parentFile == dir &&
                                NetworkConstants.tsSegmentPattern.matches(file.name)
                            ) {
                                return@run RecordingSource(file)
                            }
                        } catch (e: Exception) {
                        }
                    }
                }
            }
            NoSource.INSTANCE
        }
        // The when covers all three classes; only a recording needs the read grant flag set to
        // true.
        return when (source) {
            is NetworkSource -> Pair(Uri.parse(source.url), false)
            is RecordingSource -> try {
                // The authority must be packageName plus ".fileprovider". getUriForFile throws
                // when the file isn't under a configured provider path, and that makes the whole
                // result null.
                Pair(
                    FileProvider.getUriForFile(this, "$packageName.fileprovider", source.file),
                    // The receiving app needs an explicit per-intent read grant
                    // for a FileProvider URI.
                    true,
                )
            } catch (e: Exception) {
                null
            }
            is NoSource -> null
        }
    }

    /**
     * getDir creates the directory if it is missing; recordings live in its "recordings" child.
     */
    private fun recordingsDir(): File =
        File(getDir("flutter", Context.MODE_PRIVATE), "recordings")

    /**
     * Build the `ACTION_VIEW` intent for the external player. [target] comes
     * already vetted by [shareableUri] (network stream or FileProvider URI over
     * a real recording), so no scheme handling repeats here. Extras seed the
     * player with the stream's HTTP context.
     */
    private fun buildExternalPlayerIntent(
        target: Pair<Uri, Boolean>,
        `package`: String?,
        title: String?,
        userAgent: String?,
        referer: String?,
        headers: Map<String, String>?,
    ): Intent {
        val launch = Intent(Intent.ACTION_VIEW)
        launch.setDataAndType(target.first, "video/*")
        if (target.second) {
            // Plain assignment, so the read grant is the only flag on the intent. It is set only
            // for FileProvider URIs, never for network streams.
            launch.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        }
        // An explicit package skips the chooser.
        if (!`package`.isNullOrEmpty()) {
            launch.setPackage(`package`)
        }
        if (!userAgent.isNullOrEmpty()) launch.putExtra("http-user-agent", userAgent)
        if (!referer.isNullOrEmpty()) launch.putExtra("http-referrer", referer)
        if (!title.isNullOrEmpty()) launch.putExtra("title", title)
        if (!headers.isNullOrEmpty()) {
            // Flattens the headers into alternating key and value entries, so {"A":"1","B":"2"}
            // becomes ["A","1","B","2"]; capacity is twice the header count.
            val flat = ArrayList<String>(headers.size * 2)
            for ((k, v) in headers) { flat.add(k); flat.add(v) }
            launch.putExtra("headers", flat.toTypedArray())
        }
        // No package chosen: offer a chooser.
        return if (`package`.isNullOrEmpty()) {
            // The chooser wraps the fully built intent, so the data, type, flags and extras all
            // travel with it.
            Intent.createChooser(launch, "Play with")
        } else {
            launch
        }
    }

    /** True when the UI mode is television or the device has `FEATURE_LEANBACK`. */
    private fun isTelevision(): Boolean =
        (getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)
            ?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)

    /**
     * PictureInPictureParams needs API 26, and the device must also declare the PiP feature.
     */
    private fun isPipSupported(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)

    private fun enterPip(): Boolean {
        // No PiP on TV.
        if (isTelevision() || !isPipSupported()) return false
        return try {
            // Uses a fixed 16:9 aspect ratio. enterPictureInPictureMode reports whether PiP was
            // entered, and any exception it throws is reported as false.
            val builder = PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9))
            enterPictureInPictureMode(builder.build())
        } catch (e: Exception) {
            false
        }
    }

    // Android 13+ needs a runtime grant for the recording foreground
    // notification. Asked at launch; skipped if already granted.
    private fun requestNotificationPermissionIfNeeded() {
        // API level 33 is where POST_NOTIFICATIONS became a runtime permission.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(
                arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                POST_NOTIFICATIONS_REQUEST_CODE,
            )
        }
    }

    override fun onStart() {
        super.onStart()
        // The null check stops a second registration if onStart runs again without an onStop in
        // between.
        if (wakeReceiver == null) {
            val receiver = BootReceiver()
            registerReceiver(receiver, IntentFilter(Intent.ACTION_SCREEN_ON))
            wakeReceiver = receiver
        }
    }

    override fun onStop() {
        // Unregistered before super.onStop, and the field is cleared so the next onStart registers
        // a new receiver.
        wakeReceiver?.let { receiver -> unregisterReceiver(receiver) }
        wakeReceiver = null
        super.onStop()
    }

    fun handlePipCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "isPipSupported" -> result.success(isPipSupported())
            "enterPip" -> result.success(enterPip())
            "setAutoEnter" -> {
                // A missing or non-Boolean argument turns auto-enter off.
                autoEnterPip = (call.arguments as? Boolean) ?: false
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    fun handleExternalPlayerCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "launch" -> handleLaunchExternalPlayer(call.arguments, result)
            else -> result.notImplemented()
        }
    }

    private fun handleGetAndroidId(result: MethodChannel.Result) {
        try {
            val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            // An empty ID is turned into null, so Dart sees a single "absent" value. Throwable is
            // caught, so even errors reach Dart as ANDROID_ID_FAILED.
            result.success(if (androidId.isNullOrEmpty()) null else androidId)
        } catch (e: Throwable) {
            result.error(
                "ANDROID_ID_FAILED",
                "Could not read Settings.Secure.ANDROID_ID: ${e.message}",
                null,
            )
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun handleLaunchExternalPlayer(arguments: Any?, result: MethodChannel.Result) {
        // A non-map argument or a missing or empty url fails with BAD_ARGS before any state
        // changes; the optional fields are null when absent or of another type.
        val args = arguments as? Map<String, Any>
        val url = args?.get("url") as? String
        if (args == null || url.isNullOrEmpty()) {
            result.error("BAD_ARGS", "url is required", null)
            return
        }
        val pkg = args["package"] as? String
        val title = args["title"] as? String
        val userAgent = args["userAgent"] as? String
        val referer = args["referer"] as? String
        val headers = args["headers"] as? Map<String, String>

        // Guard against overlapping launches: a second launch must not stomp
        // the first in-flight intent.
        if (pendingExternalPlayerResult != null) {
            result.error("BUSY", "another external player launch is in flight", null)
            return
        }

        // Null covers malformed URLs, schemes outside the allowed set, files outside the
        // recordings directory, and FileProvider failures.
        val target = shareableUri(url)
        if (target == null) {
            result.error("BAD_ARGS", "url is not allowed", null)
            return
        }
        val intent = buildExternalPlayerIntent(target, pkg, title, userAgent, referer, headers)

        // Stored before the start so onActivityResult can answer it. Both catch branches clear it
        // again, so a failed start doesn't leave later launches stuck on BUSY.
        pendingExternalPlayerResult = result
        try {
            // The player's result and position extras come back in onActivityResult.
            @Suppress("DEPRECATION")
            startActivityForResult(intent, EXTERNAL_PLAYER_REQUEST_CODE)
        } catch (e: ActivityNotFoundException) {
            pendingExternalPlayerResult = null
            // The requested package is sent as the error details, so Dart can tell which app was
            // missing.
            result.error("NOT_INSTALLED", "Target app is not installed", pkg)
        } catch (e: Exception) {
            pendingExternalPlayerResult = null
            result.error("LAUNCH_FAILED", e.message ?: "could not start external player", null)
        }
    }

    override fun onUserLeaveHint() {
        // Called when the user leaves through home or recents; it only enters PiP when Dart has
        // enabled auto-enter.
        super.onUserLeaveHint()
        // Never auto PiP on Android TV.
        if (!isTelevision() && autoEnterPip) enterPip()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Clear the app-owned clipboard once this window regains focus.
        if (hasFocus) sensitiveClipboard?.clearOwnClipboard()
    }

    override fun onDestroy() {
        // Tear down the Media3 plugin together with the activity.
        media3Plugin?.dispose()
        media3Plugin = null
        // Drop the clipboard-clear callback before destruction so it can't touch
        // a disposed context / stale Handler after the Activity + engine are gone.
        sensitiveClipboard?.let { clipboard ->
            clipboard.handler.removeCallbacks(clipboard.clearClipboardTask)
        }
        sensitiveClipboard = null
        // super.onDestroy runs last, after the plugin and the clipboard callback are released.
        super.onDestroy()
    }

    override fun onPictureInPictureModeChanged(
        isInPictureInPictureMode: Boolean,
        newConfig: Configuration,
    ) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        // Forwards every PiP transition, entering as true and leaving as false, to the current
        // Dart listener if there is one.
        pipModeSink?.success(isInPictureInPictureMode)
    }

    // Intercept the player's return result so the Dart side can read back the
    // playback position the user left at. super always runs first.
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes only get the super handling.
        if (requestCode == EXTERNAL_PLAYER_REQUEST_CODE) {
            val pending = pendingExternalPlayerResult
            // The slot is cleared before replying, so a new launch is accepted as soon as this one
            // returns.
            pendingExternalPlayerResult = null
            if (pending != null) {
                // resultCode isn't checked, so Dart always gets a map, even an empty one when the
                // player returns no data or a cancel.
                val map = HashMap<String, Any>()
                if (data != null) {
                    // Long `extra_position` / `extra_duration` first, then int
                    // `position` / `duration` fallbacks.
                    val posL = data.getLongExtra("extra_position", -1L)
                    // A position of 0 is kept, but a duration must be above 0. For example,
                    // extra_position=0 with no extra_duration and duration=120000 gives positionMs
                    // 0 and durationMs 120000.
                    if (posL >= 0) map["positionMs"] = posL
                    val durL = data.getLongExtra("extra_duration", -1L)
                    if (durL > 0) map["durationMs"] = durL
                    if (!map.containsKey("positionMs")) {
                        val posI = data.getIntExtra("position", -1)
                        if (posI >= 0) map["positionMs"] = posI.toLong()
                    }
                    if (!map.containsKey("durationMs")) {
                        val durI = data.getIntExtra("duration", -1)
                        if (durI > 0) map["durationMs"] = durI.toLong()
                    }
                    // end_by is copied only when it is present as a String.
                    data.getStringExtra("end_by")?.let { map["endBy"] = it }
                }
                pending.success(map)
            }
        }
    }

    // Handle display brightness and system volume from Dart. Brightness is
    // window-scoped (touches only this activity's window — no WRITE_SETTINGS);
    // volume drives AudioManager STREAM_MUSIC.
    private fun musicVolume(): Double {
        val am = audio()
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Guards against dividing by zero on a stream without a range. Otherwise, 7 of a maximum
        // of 15 reads as about 0.467.
        if (max <= 0) return 0.0
        return am.getStreamVolume(AudioManager.STREAM_MUSIC).toDouble() / max
    }

    private fun setMusicVolume(fraction: Double) {
        val am = audio()
        val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // Negative fractions become 0, and the rest are scaled and rounded, so 0.5 with a maximum
        // of 15 gives 7.5, which rounds to 8. Flags of 0 mean no volume UI is shown.
        val level = (fraction.coerceAtLeast(0.0) * max).roundToInt()
        am.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0)
    }

    private fun audio(): AudioManager =
        getSystemService(Context.AUDIO_SERVICE) as AudioManager

    // Last-resort system brightness fallback (0..1) when no window override set.
    private fun systemBrightness(): Double = try {
        // The setting is stored on a 0..255 scale, so 128 reads as about 0.502; a missing setting
        // yields 0.5.
        Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS) / 255.0
    } catch (e: Settings.SettingNotFoundException) {
        0.5
    }

    companion object {
        /**
         * These codes tell the external-player result apart from the permission request, so they
         * must stay distinct.
         */
        private const val EXTERNAL_PLAYER_REQUEST_CODE = 1001
        private const val POST_NOTIFICATIONS_REQUEST_CODE = 1002
    }

    /**
     * Returning null ignores any route in the launch intent, so Flutter opens its default route.
     */
    override fun getInitialRoute(): String? = null
}
