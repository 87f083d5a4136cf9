/*
 * Serializable reply with a success flag defaulting to false and an optional error.
 */
package org.cylerix.sculwave.data

import kotlinx.serialization.Serializable

@Serializable
data class UpdateResponse(
	val success: Boolean? = false,
	val error: String? = null
)
