/*
 * Carries a serializable activation reply with a success flag, IDs and heartbeat interval.
 */
package org.cylerix.sculwave.data

import kotlinx.serialization.Serializable

@Serializable
data class ActivateResponse(
    val success: Boolean,
    val backendId: String,
    val instanceId: String,
    val heartbeatInterval: Long
)
