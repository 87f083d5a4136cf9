/*
 * Sends a player a one-line action bar status for their voice connection, choosing text and color
 * from the state looked up by player name, while clear blanks the bar.
 */
package org.cylerix.sculwave.voice

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.TextComponent
import net.kyori.adventure.text.format.NamedTextColor
import org.bukkit.entity.Player
import org.cylerix.sculwave.SculWave
import org.cylerix.sculwave.data.VoicePlayerState

class VoiceStatusDisplay(
    private val plugin: SculWave,
) {
    fun update(player: Player) {
        val state: VoicePlayerState? = plugin.voiceStateManager.get(player.name)
        val message: TextComponent = when {
            state == null || !state.connected -> {
                Component.text("EchoWave • Not Connected", NamedTextColor.RED)
            }

            // Muted is checked before speaking, the reverse of the indicator dot's order, so a
            // muted player reported as speaking reads "Muted" here.
            state.muted -> {
                Component.text("EchoWave • Muted", NamedTextColor.YELLOW)
            }

            state.speaking -> {
                Component.text("EchoWave • Speaking", NamedTextColor.GREEN)
            }

            else -> {
                Component.text("EchoWave • Connected", NamedTextColor.AQUA)
            }
        }
        player.sendActionBar(message)
    }

    fun clear(player: Player) {
        // Sending an empty component replaces whatever status text the bar currently shows.
        player.sendActionBar(Component.empty())
    }
}
