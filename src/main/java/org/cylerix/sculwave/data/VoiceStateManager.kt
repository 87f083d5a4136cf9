/*
 * Keeps the latest voice state per gamertag, ignoring case, and notifies subscribers on each
 * update.
 */
package org.cylerix.sculwave.data

import java.util.concurrent.ConcurrentHashMap

class VoiceStateManager {
	// Written on the socket thread and read on the server thread.
	private val states = ConcurrentHashMap<String, VoicePlayerState>()
	private val listeners = mutableSetOf<(VoicePlayerState) -> Unit>()

	fun update(state: VoicePlayerState) {
		// Lowercased keys make get and remove case-insensitive, and a newer state replaces the
		// older one.
		states[state.gamertag.lowercase()] = state
		// Listeners run on the caller's thread, after the map is updated.
		listeners.forEach { it(state) }
	}

	fun get(gamertag: String): VoicePlayerState? = states[gamertag.lowercase()]

	fun remove(gamertag: String) {
		states.remove(gamertag.lowercase())
	}

	/**
	 * A live view of the map's values, not a copy.
	 */
	fun all(): Collection<VoicePlayerState> = states.values

	fun clear() {
		states.clear()
	}

	fun subscribe(listener: (VoicePlayerState) -> Unit) {
		listeners.add(listener)
	}
}
