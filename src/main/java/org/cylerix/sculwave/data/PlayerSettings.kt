/*
 * Holds mutable, kotlinx-serializable flags plus an optional group id; each field defaults to
 * false or null.
 */
package org.cylerix.sculwave.data

import kotlinx.serialization.Serializable

@Serializable
data class PlayerSettings(
    var muted: Boolean = false,
    var muteAll: Boolean = false,
    var groupOnly: Boolean = false,
    var groupId: String? = null
)
