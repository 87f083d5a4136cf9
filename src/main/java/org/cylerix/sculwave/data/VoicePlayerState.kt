/*
 * Immutable snapshot of one player's voice status in a room, with a timestamp.
 */
package org.cylerix.sculwave.data

data class VoicePlayerState(
	val roomCode: String,
	val gamertag: String,
	val connected: Boolean,
	val muted: Boolean,
	val speaking: Boolean,
	val timestamp: Long
)
