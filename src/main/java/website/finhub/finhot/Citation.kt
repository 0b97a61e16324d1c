/*
 * Serializable citation record; summary defaults to null when absent from decoded input.
 */
package website.finhub.finhot

import kotlinx.serialization.Serializable

@Serializable
data class Citation(
    val title: String,
    val source: Source,
    val links: Links,
    val summary: String? = null,
)
