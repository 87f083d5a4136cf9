package org.cylerix.sculwave

import org.bukkit.Bukkit
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.plugin.java.JavaPlugin
import org.cylerix.sculwave.data.BackendState
import org.cylerix.sculwave.data.PlayerData
import org.cylerix.sculwave.data.PositionPayload
import org.cylerix.sculwave.data.VoiceStateManager
import org.cylerix.sculwave.voice.VoiceIndicatorManager
import org.cylerix.sculwave.voice.VoiceNameplateManager
import org.cylerix.sculwave.voice.VoiceStatusDisplay

class SculWave : JavaPlugin(), Listener {

    val voiceStateManager = VoiceStateManager()

    private lateinit var indicators: VoiceIndicatorManager
    private lateinit var statusDisplay: VoiceStatusDisplay
    private lateinit var nameplates: VoiceNameplateManager
    private lateinit var backend: BackendSocketClient

    override fun onEnable() {
        saveDefaultConfig()
        indicators = VoiceIndicatorManager(this)
        statusDisplay = VoiceStatusDisplay(this)
        nameplates = VoiceNameplateManager(this)

        // socket.io calls back on its own thread, so each state is applied on the player's own
        // scheduler. A state for a player who is not online is ignored.
        voiceStateManager.subscribe { state ->
            val player = server.getPlayerExact(state.gamertag) ?: return@subscribe
            player.scheduler.run(this, {
                indicators.update(player)
                statusDisplay.update(player)
                if (state.connected) nameplates.update(player, state.speaking, state.muted) else nameplates.clear(player)
            }, null)
        }
        server.pluginManager.registerEvents(this, this)

        backend = BackendSocketClient(this, config.getString("backend-url")!!, BackendState.backendId, BackendState.instanceId)
        backend.connect()

        // The global region scheduler runs on Paper and Folia alike.
        server.globalRegionScheduler.runAtFixedRate(this, {
            val players = Bukkit.getOnlinePlayers().toList()
            backend.sendHeartbeat(players.map { player ->
                val settings = PlayerData.settings[player.uniqueId]
                val location = player.location
                PositionPayload(player.name, location.x, location.y, location.z, player.world.name, settings?.groupId, settings?.muted ?: false)
            }, config.getBoolean("voice-enabled"))
            // Action bars fade on the client, so the status is sent again on each heartbeat.
            players.forEach { statusDisplay.update(it) }
        }, 20L, 20L)
    }

    override fun onDisable() {
        backend.disconnect()
        indicators.clearAll()
        nameplates.clearAll()
        Bukkit.getOnlinePlayers().forEach { statusDisplay.clear(it) }
    }

    @EventHandler
    fun onJoin(event: PlayerJoinEvent) {
        nameplates.refresh(event.player)
        // A player who joins after the room was created is told its code too.
        if (BackendState.roomCode.isNotBlank()) BackendState.sendRoomCode(this, listOf(event.player))
    }

    @EventHandler
    fun onQuit(event: PlayerQuitEvent) {
        indicators.clear(event.player)
        nameplates.clear(event.player)
    }
}
