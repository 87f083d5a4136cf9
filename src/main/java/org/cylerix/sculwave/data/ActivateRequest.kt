/*
 * Holds an activation request's fields as an immutable value that kotlinx.serialization can encode
 * and decode.
 */
package org.cylerix.sculwave.data

import kotlinx.serialization.Serializable

/**
 * Property names become the serialized keys, and since no field has a default, decoding with
 * default settings needs every key present.
 */
@Serializable
data class ActivateRequest(
    val activationKey: String,
    val backendId: String?,
    val serverName: String,
    val platform: String,
    val pluginVersion: String,
    val minecraftVersion: String,
    val entryPoint: Boolean,
    val entryPointPriority: Int?,
)
