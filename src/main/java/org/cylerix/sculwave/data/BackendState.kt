/*
 * Singleton holding this server's backend identity, auth token and current room code. Setting a
 * non-blank room code schedules a task that sends the code to every online player in chat. The
 * task goes to the global region scheduler when Platform.isFolia() is true, and to the main-thread
 * scheduler otherwise.
 */
package org.cylerix.sculwave.data

import org.bukkit.Bukkit
import org.bukkit.entity.Player
import org.cylerix.sculwave.SculWave

object BackendState {
    var instanceId: String = "standalone"
    /**
     * Read from the server name when the object is first accessed.
     */
    var backendId: String = Bukkit.getServer().name
    var authToken: String = ""
    var roomCode: String = ""

    fun setRoomCode(plugin: SculWave, code: String) {
        roomCode = code
        // Blank codes are still stored, but no announcement is sent.
        if (code.isBlank()) return

        if (Platform.isFolia()) {
            Bukkit.getGlobalRegionScheduler().run(plugin) {
                sendRoomCode(plugin)
            }
        } else {
            Bukkit.getScheduler().runTask(plugin, Runnable { sendRoomCode(plugin) })
        }
    }

    fun sendRoomCode(plugin: SculWave, players: Collection<Player> = Bukkit.getOnlinePlayers()) {
        players.forEach { player ->
            player.sendMessage("§7Voice Room: §f$roomCode")
            player.sendMessage("§7Use this code in the SculWave app.")
        }
    }
}
