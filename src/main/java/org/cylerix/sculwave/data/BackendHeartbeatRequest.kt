/*
 * Bundles instance and backend IDs, token, timestamp, voice flag and player positions into one
 * serializable heartbeat.
 */
package org.cylerix.sculwave.data

import kotlinx.serialization.Serializable

@Serializable
data class BackendHeartbeatRequest(
    val instanceId: String,
    val backendId: String,
    val token: String,
    val timestamp: Long,
    val voiceEnabled: Boolean,
    val players: List<PositionPayload>
)
