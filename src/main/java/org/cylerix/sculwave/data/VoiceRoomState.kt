/*
 * One process-wide, mutable holder for the current room code and auth token.
 */
package org.cylerix.sculwave.data

object VoiceRoomState {
	var roomCode: String = ""
	var authToken: String = ""
}
