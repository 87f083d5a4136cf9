/*
 * Serializable reply carrying a success flag, room code and token.
 */
package org.cylerix.sculwave.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateRoomResponse(
    val success: Boolean,
    val roomCode: String,
    val token: String
)
