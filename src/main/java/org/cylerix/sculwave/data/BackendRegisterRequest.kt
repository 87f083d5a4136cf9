/*
 * Serializable payload pairing an instance identifier with a backend identifier.
 */
package org.cylerix.sculwave.data

import kotlinx.serialization.Serializable

@Serializable
data class BackendRegisterRequest(
    val instanceId: String,
    val backendId: String
)
