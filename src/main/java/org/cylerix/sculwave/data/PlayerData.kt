/*
 * Keeps one process-wide ConcurrentHashMap from UUID to PlayerSettings, shared by every caller.
 */
package org.cylerix.sculwave.data

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object PlayerData {
    val settings = ConcurrentHashMap<UUID, PlayerSettings>()
}
