/*
 * Group with a reassignable owner, a mutable member set and a fixed join code.
 */
package org.cylerix.sculwave.data

import java.util.UUID

data class Group(
    var owner: UUID,
    val members: MutableSet<UUID> = mutableSetOf(),
    val joinCode: String
)
