/*
 * Keeps a Socket.IO link to the server's /backend namespace and reports this backend's players
 * over it. On each connect it registers with backendId and instanceId. A successful registration
 * returns a room code and token, which are stored in BackendState, and the token is then sent back
 * with backend-auth. Only backend-auth-success sets the authenticated flag, and that flag gates
 * sendHeartbeat. Incoming voice-state events become VoicePlayerState values passed to
 * plugin.voiceStateManager. Any disconnect, connect error or failed step clears the flag, so
 * heartbeats pause until registration and authentication succeed again.
 */
package org.cylerix.sculwave

import io.socket.client.IO
import io.socket.client.Manager
import io.socket.client.Socket
import org.json.JSONArray
import org.json.JSONObject
import org.cylerix.sculwave.data.BackendState
import org.cylerix.sculwave.data.PositionPayload
import org.cylerix.sculwave.data.VoicePlayerState

class BackendSocketClient(
    private val plugin: SculWave,
    private val serverUrl: String,
    private val backendId: String,
    private val instanceId: String
) {

    /**
     * Set only by backend-auth-success and cleared by every connect, failure and disconnect
     * handler; sendHeartbeat sends nothing while it is false.
     */
    private var authenticated = false
    private lateinit var socket: Socket
    private var authToken: String? = null

    fun connect() {
        // A repeated connect removes all listeners from the old socket and closes it, so its
        // handlers cannot fire alongside the new socket's.
        if (::socket.isInitialized) {
            socket.off()
            socket.disconnect()
        }
        // Reconnects with no practical limit, waiting from 2000 ms up to a 10000 ms cap between
        // attempts.
        val options = IO.Options.builder()
            .setReconnection(true)
            .setReconnectionAttempts(Int.MAX_VALUE)
            .setReconnectionDelay(2000)
            .setReconnectionDelayMax(10000)
            .build()
        options.path = "/socket.io"
        // Websocket transport only, with no HTTP polling fallback.
        options.transports = arrayOf("websocket")
        socket = IO.socket("$serverUrl/backend", options)

        socket.on(Socket.EVENT_CONNECT) {
            // Every connect, including a reconnect, starts unauthenticated and registers again, so
            // the room code and token are requested anew each time.
            authenticated = false
            plugin.logger.info("[BackendSocket] Connected (${socket.id()})")
            plugin.logger.info("[BackendSocket] Registering backend...")
            socket.emit("backend-register", JSONObject().put("backendId", backendId).put("instanceId", instanceId))
        }

        // Register success

        socket.on("backend-register-success") { args ->
            val data = args[0] as JSONObject
            // getString throws if either key is missing, which ends the handler before any state
            // is changed or auth is sent.
            val roomCodeNew = data.getString("roomCode")
            val tokenNew = data.getString("token")

            authToken = tokenNew
            BackendState.setRoomCode(plugin, roomCodeNew)
            BackendState.authToken = tokenNew

            plugin.logger.info("====================================")
            plugin.logger.info("sculwave room created successfully!")
            plugin.logger.info("Room Code: $roomCodeNew")
            plugin.logger.info("====================================")

            // Authentication must follow registration because it sends the token just received,
            // and heartbeats wait for its success reply.
            socket.emit(
                "backend-auth",
                JSONObject()
                    .put("backendId", backendId)
                    .put("instanceId", instanceId)
                    .put("token", tokenNew)
            )
        }

        // Register failure
        socket.on("backend-register-failed") { args ->
            authenticated = false
            plugin.logger.severe("[BackendSocket] Registration failed: ${args.firstOrNull()}")
        }

        socket.on("backend-auth-success") { authenticated = true; plugin.logger.info("[BackendSocket] Authenticated") }
        socket.on("backend-auth-failed") { args -> authenticated = false; plugin.logger.severe("[BackendSocket] Authentication failed: ${args.firstOrNull()}") }
        // The token is dropped on disconnect, so the next connect has to go through registration
        // again.
        socket.on(Socket.EVENT_DISCONNECT) { args -> authenticated = false; authToken = null; plugin.logger.warning("[BackendSocket] Disconnected: ${args.firstOrNull()}") }
        socket.on("voice-state") { args ->
            val data = args.firstOrNull() as? JSONObject ?: return@on
            val state = VoicePlayerState(
                roomCode = data.optString("roomCode"),
                gamertag = data.optString("gamertag"),
                connected = data.optBoolean("connected"),
                muted = data.optBoolean("muted"),
                speaking = data.optBoolean("speaking"),
                timestamp = data.optLong("timestamp")
            )
            plugin.voiceStateManager.update(state)
        }

        socket.on(Socket.EVENT_CONNECT_ERROR) { args -> authenticated = false; plugin.logger.severe("[BackendSocket] Connect error: ${args.firstOrNull()}") }

        // Manager events are only logged, and registration after a reconnect runs through the
        // EVENT_CONNECT handler.
        socket.io().on(Manager.EVENT_RECONNECT) { plugin.logger.info("[BackendSocket] Reconnected") }
        socket.io().on(Manager.EVENT_RECONNECT_ATTEMPT) { plugin.logger.info("[BackendSocket] Reconnect attempt") }
        socket.io().on(Manager.EVENT_RECONNECT_FAILED) { plugin.logger.severe("[BackendSocket] Reconnection failed") }
        socket.connect()
    }

    fun disconnect() {
        if (!::socket.isInitialized) return
        if (socket.connected()) {
            // Shutdown is announced only while connected; the socket is closed either way, which
            // also ends the reconnection attempts.
            socket.emit("backend-shutdown")
        }
        socket.disconnect()
    }

    fun sendHeartbeat(players: List<PositionPayload>, voiceEnabled: Boolean) {
        // Because the flag is checked first, a call made before connect returns without touching
        // the uninitialized socket.
        if (!authenticated || !socket.connected()) return
        val playersArray = JSONArray()
        players.forEach { player ->
            playersArray.put(
                JSONObject()
                    .put("gamertag", player.gamertag)
                    .put("x", player.x)
                    .put("y", player.y)
                    .put("z", player.z)
                    .put("dimension", player.dimension)
                    .put("groupId", player.groupId)
                    .put("isMuted", player.isMuted)
            )
        }
        // The timestamp is this machine's clock in epoch milliseconds at send time.
        socket.emit("backend-heartbeat", JSONObject()
            .put("players", playersArray)
            .put("timestamp", System.currentTimeMillis())
            .put("voiceEnabled", voiceEnabled))
    }
}
