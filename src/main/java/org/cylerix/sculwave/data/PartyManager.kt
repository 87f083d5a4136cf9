/*
 * Keeps one process-wide ConcurrentHashMap of Group values keyed by string, shared across threads.
 */
package org.cylerix.sculwave.data

import java.util.concurrent.ConcurrentHashMap

object PartyManager {
    val parties = ConcurrentHashMap<String, Group>()
}
