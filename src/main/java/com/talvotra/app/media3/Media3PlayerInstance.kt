/*
 * One player behind the Media3 channel: a texture from the registry for its picture, an event
 * channel for its state, and at most one media source, built by Media3SourceFactory with the
 * player's OpenState. `open` replaces the source and prepares it on the player's loading thread;
 * the outcome comes back to the main looper, where a source replaced or stopped in the meantime
 * reports nothing. play, pause, seek and stop change the state on the main thread and answer at
 * once. Every state change is sent as a `state` event, a failed open as an `error` event.
 */
package com.talvotra.app.media3

import android.content.Context
import android.os.Handler
import android.os.Looper

import datasource.InvalidResponseCodeException
import source.StreamSource

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry

import java.io.IOException
import java.util.concurrent.Executors

/**
 * A Media3 player addressed by its `playerId`.
 *
 * Calls: `open` {url, headers?}, `play`, `pause`, `seek` {positionMs}, `stop`; each replies
 * `null`, and any other method is not implemented. Events:
 * `{event: "state", state: "idle"|"buffering"|"ready", playing, positionMs}` and
 * `{event: "error", message}`, which for an HTTP error response also holds `code` and the
 * [RefusalPolicy.verdictForHttp] `verdict`.
 *
 * [bufferSeconds] and [hardwareDecode] are the renderer's settings (buffer target, decoder
 * choice), kept with the player for it.
 */
internal class Media3PlayerInstance(
    playerId: Int,
    private val context: Context,
    messenger: BinaryMessenger,
    textures: TextureRegistry,
    val bufferSeconds: Int,
    val hardwareDecode: Boolean,
) {
    private val texture = textures.createSurfaceTexture()

    /** The Flutter texture this player draws into. */
    val textureId: Long = texture.id()

    private val events = Media3EventSender(messenger, playerId)
    private val main = Handler(Looper.getMainLooper())
    /** Prepares sources one at a time, off the main thread. */
    private val loader = Executors.newSingleThreadExecutor()
    /** Its first-request flag stays set until a request of this player has been answered. */
    private val openState = OpenState()

    /** The source being prepared or prepared; null when idle. Main thread only, like the rest. */
    private var source: StreamSource? = null
    private var state = "idle"
    private var playing = false
    private var positionMs = 0L

    fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "open" -> {
                val url = call.argument<String?>("url")
                if (url == null) {
                    result.error("no_url", "media3: 'open' needs a url", null)
                    return
                }
                open(url, call.argument<Map<String, String>?>("headers") ?: emptyMap())
                result.success(null)
            }

            "play", "pause" -> {
                playing = call.method == "play"
                sendState()
                result.success(null)
            }

            "seek" -> {
                val position = call.argument<Number?>("positionMs")
                if (position == null) {
                    result.error("no_position", "media3: 'seek' needs a positionMs", null)
                    return
                }
                positionMs = position.toLong()
                sendState()
                result.success(null)
            }

            "stop" -> {
                release()
                state = "idle"
                sendState()
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    private fun open(url: String, headers: Map<String, String>) {
        release()
        val opening = Media3SourceFactory.build(context, url, headers, openState)
        source = opening
        positionMs = 0L
        state = "buffering"
        sendState()
        loader.execute {
            try {
                opening.prepare()
                // The first request has been answered; later refusals are retried like any error.
                openState.firstRequest.set(false)
                main.post { if (source === opening) onReady() }
            } catch (e: IOException) {
                val error = mutableMapOf<String, Any?>("event" to "error", "message" to e.message)
                if (e is InvalidResponseCodeException) {
                    error["code"] = e.responseCode
                    error["verdict"] = RefusalPolicy.INSTANCE.verdictForHttp(e.responseCode, openState.firstRequest.get())
                }
                main.post { if (source === opening) onFailed(error) }
            }
        }
    }

    private fun onReady() {
        state = "ready"
        sendState()
    }

    private fun onFailed(error: Map<String, Any?>) {
        source = null
        state = "idle"
        events.send(error)
        sendState()
    }

    /** Cancels the current source; its outcome, if it comes, finds it replaced and is dropped. */
    private fun release() {
        source?.release()
        source = null
    }

    private fun sendState() {
        events.send(mapOf("event" to "state", "state" to state, "playing" to playing, "positionMs" to positionMs))
    }

    fun dispose() {
        release()
        loader.shutdownNow()
        events.dispose()
        texture.release()
    }
}
