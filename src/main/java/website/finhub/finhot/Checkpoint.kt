/*
 * Serializable record pairing a fingerprint string with a block identifier.
 */
package website.finhub.finhot

import kotlinx.serialization.Serializable

@Serializable
data class Checkpoint(
    val fingerprint: String,
    val blockID: String,
)
