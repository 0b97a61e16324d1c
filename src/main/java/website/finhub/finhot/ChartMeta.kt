/*
 * Serializable chart metadata; name and type are required, other fields default to null.
 */
package website.finhub.finhot

import kotlinx.serialization.Serializable

@Serializable
data class ChartMeta(
    val name: String,
    val type: String,
    val source: String? = null,
    val updatedAt: String? = null,
    val status: String? = null
)
