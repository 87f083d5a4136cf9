/*
 * Shows a colored dot floating above each voice-connected player, one text display entity per
 * player UUID. update recolors the existing dot, spawns one through create, or removes it via
 * clear, depending on the voice state looked up by player name. create registers the entity and
 * starts a per-tick follow task that moves the dot with the player and tears down both collections
 * once either is gone.
 */
package org.cylerix.sculwave.voice

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.TextComponent
import net.kyori.adventure.text.format.NamedTextColor
import org.bukkit.Color
import org.bukkit.entity.Display
import org.bukkit.entity.Player
import org.bukkit.entity.TextDisplay
import org.bukkit.util.Transformation
import org.joml.Vector3f
import org.cylerix.sculwave.SculWave
import org.cylerix.sculwave.data.VoicePlayerState
import java.util.UUID

class VoiceIndicatorManager(
    private val plugin: SculWave,
) {
    /**
     * The follow task reads this entry every tick, so removing an entry makes that task stop on
     * its next run.
     */
    private val indicators: MutableMap<UUID, TextDisplay> = mutableMapOf()
    /**
     * Holds players whose follow task is running, so each player gets at most one task.
     */
    private val updateScheduled: MutableSet<UUID> = mutableSetOf()

    fun update(player: Player) {
        val state: VoicePlayerState? = plugin.voiceStateManager.get(player.name)
        if (state == null || !state.connected) {
            clear(player)
            return
        }

        val content: TextComponent = when {
            // Speaking is checked before muted, so a muted player reported as speaking shows
            // green.
            state.speaking -> Component.text("●").color(NamedTextColor.GREEN)
            state.muted    -> Component.text("●").color(NamedTextColor.GRAY)
            else           -> Component.text("●").color(NamedTextColor.AQUA)
        }

        val existing: TextDisplay? = indicators[player.uniqueId]
        // An invalid entity falls through to create, which overwrites this map entry.
        if (existing != null && existing.isValid) {
            existing.text(content)
            return
        }

        create(player, content)
    }

    private fun create(player: Player, content: Component) {
        // 2.6 blocks above the player's feet, the same offset the follow task teleports to.
        val spawnLoc = player.location.clone().add(0.0, 2.6, 0.0)
        val display: TextDisplay = player.world.spawn(spawnLoc, TextDisplay::class.java)
        display.text(content)
        display.billboard = Display.Billboard.CENTER
        display.isSeeThrough = true
        display.shadowRadius = 0f
        display.shadowStrength = 0f
        display.backgroundColor = Color.fromARGB(0, 0, 0, 0)
        // Shrink the indicator to 70% of its normal size
        display.transformation = Transformation(
            Vector3f(0f, 0f, 0f),
            display.transformation.leftRotation,
            Vector3f(0.7f, 0.7f, 0.7f),
            display.transformation.rightRotation
        )
        display.setGravity(false)
        indicators[player.uniqueId] = display
        scheduleFollow(player)
    }

    private fun scheduleFollow(player: Player) {
        val playerId = player.uniqueId
        // When a task already exists, it picks up a replacement display because it looks the entry
        // up by UUID.
        if (!updateScheduled.add(playerId)) return

        // Starts after 1 tick and repeats every tick on the player's own scheduler.
        player.scheduler.runAtFixedRate(
            plugin,
            { task ->
                val display = indicators[playerId]
                // Drops the entity and both entries and stops once the player leaves or the display is gone.
                if (!player.isOnline || display == null || !display.isValid) {
                    task.cancel()
                    display?.remove()
                    indicators.remove(playerId)
                    updateScheduled.remove(playerId)
                    return@runAtFixedRate
                }
                val target = player.location.clone().add(0.0, 2.6, 0.0)
                display.teleport(target)
            },
            null,
            1L,
            1L,
        )
    }

    fun clear(player: Player) {
        val playerId = player.uniqueId
        // The running task is not cancelled here; it finds no entry on its next tick and stops.
        indicators.remove(playerId)?.remove()
        updateScheduled.remove(playerId)
    }

    fun clearAll() {
        indicators.values.forEach { it.remove() }
        indicators.clear()
        updateScheduled.clear()
    }
}
