package org.cylerix.sculwave.data

import kotlinx.serialization.Serializable

/**
 * One player's position in a heartbeat; property names are the serialized keys.
 */
@Serializable
data class PositionPayload(
    val gamertag: String,
    val x: Double,
    val y: Double,
    val z: Double,
    val dimension: String,
    val groupId: String?,
    val isMuted: Boolean
)
