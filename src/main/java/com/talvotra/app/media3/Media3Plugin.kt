/*
 * Routes one Flutter method channel to a set of Media3PlayerInstance objects kept in a map keyed
 * by integer id. `create` builds an instance under a fresh id, `dispose` removes and releases one,
 * and every other method is passed to the instance its `playerId` names. The map is the only
 * shared state, and playerRegistry exposes it to other code as a read-only view that reflects
 * later changes. The plugin-level dispose releases every instance and detaches the handler, after
 * which the channel gets no further calls.
 */
package com.talvotra.app.media3

import android.content.Context

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry

import io.flutter.plugin.common.BinaryMessenger

/**
 * Method-channel host for the Media3 (ExoPlayer) playback backend.
 *
 * `create`, `dispose` and `ping` are handled here; every other call is
 * forwarded to the player instance named by its `playerId` argument.
 *
 * `create` reads `bufferSeconds` (default 8) and `hardwareDecode` (default
 * true) and replies `{ playerId, textureId }`. `dispose` removes and releases
 * the player named by `playerId` and replies `null`.
 */
internal class Media3Plugin(
    messenger: BinaryMessenger,
    textures: TextureRegistry,
    context: Context,
) {
    /**
     * The channel is opened at construction, but calls only reach this class once the init block
     * attaches the handler.
     */
    private val channel = MethodChannel(messenger, CHANNEL_NAME)
    private val messenger = messenger
    private val textures = textures
    private val context = context
    /**
     * Changed only by onMethodCall and dispose, which both run on the channel's callback path.
     */
    private val players = mutableMapOf<Int, Media3PlayerInstance>()

    /** Live player instances keyed by their method-channel `playerId`. */
    val playerRegistry: Map<Int, Media3PlayerInstance> get() = players
    /**
     * Ids start at 1 and only ever grow, so a disposed player's id is never handed out again. A
     * stale `playerId` from Dart therefore ends in `unknown_player` instead of reaching a newer
     * player.
     */
    private var nextId = 1

    init {
        channel.setMethodCallHandler { call, result -> onMethodCall(call, result) }
    }

    fun dispose() {
        // Release every live player before detaching the channel handler.
        for (instance in players.values) {
            instance.dispose()
        }
        players.clear()
        // Detaching last means no new call can arrive after the map has been emptied.
        channel.setMethodCallHandler(null)
    }

    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "create" -> {
                // Post-increment: the first `create` gets id 1 and leaves nextId at 2.
                val playerId = nextId++
                val instance = Media3PlayerInstance(
                    playerId = playerId,
                    context = context,
                    messenger = messenger,
                    textures = textures,
                    bufferSeconds = (call.argument<Int?>("bufferSeconds") ?: 8),
                    hardwareDecode = (call.argument<Boolean?>("hardwareDecode") ?: true),
                )
                // The instance is stored before the reply, so a call sent as soon as Dart receives
                // the id finds it.
                players[playerId] = instance
                result.success(
                    mapOf(
                        "playerId" to playerId,
                        "textureId" to instance.textureId,
                    ),
                )
            }

            "dispose" -> {
                val playerId = call.argument<Int?>("playerId")
                // A missing or unknown id makes remove return null, so nothing is released and the
                // reply is still `null`. Repeated disposes of the same id are harmless.
                players.remove(playerId)?.dispose()
                result.success(null)
            }

            "ping" -> {
                // Liveness probe; answers even when no player exists.
                result.success("pong")
            }

            else -> {
                // Every other call goes to the player instance that owns
                // `playerId`; a missing or unknown id is reported as an error.
                val playerId = call.argument<Int?>("playerId")
                if (playerId == null) {
                    result.error("no_player_id", "media3: '${call.method}' needs a playerId", null)
                    return
                }
                val instance = players[playerId]
                if (instance == null) {
                    result.error("unknown_player", "media3: no live player $playerId for '${call.method}'", null)
                    return
                }
                // From here the instance is responsible for answering `result`; this method sends
                // no reply of its own.
                instance.onMethodCall(call, result)
            }
        }
    }

    internal companion object {
        const val CHANNEL_NAME = "com.talvotra.app/media3"
    }
}
