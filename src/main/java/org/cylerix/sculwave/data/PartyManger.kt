package org.cylerix.sculwave.data

import java.util.concurrent.ConcurrentHashMap

/**
 * Read and written from several threads; ConcurrentHashMap rejects null keys and values.
 */
object PartyManger {
    val parties = ConcurrentHashMap<String, Group>()
}
