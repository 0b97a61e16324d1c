/*
 * Serializable set of links: original defaults to empty, while aihot and story may be null.
 */
package website.finhub.finhot

import kotlinx.serialization.Serializable

@Serializable
data class Links(
    val original: String = "",
    val aihot: String? = null,
    val story: String? = null,
)
