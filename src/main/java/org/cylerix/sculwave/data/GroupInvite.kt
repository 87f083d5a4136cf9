/*
 * Immutable pairing of a party identifier with an invite code.
 */
package org.cylerix.sculwave.data

data class GroupInvite(val partyId: String, val code: String)
