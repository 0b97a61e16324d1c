/*
 * Serializable record of one ranked topic, its source count and its links.
 */
package website.finhub.finhot

import kotlinx.serialization.Serializable

@Serializable
data class HotTopic(
    val rank: Int,
    val id: String,
    val title: String,
    val sourceCount: Int,
    val links: Links
)
