/*
 * Serializable story record; Source needs its own serializer, and publishedAt stays unparsed text.
 */
package website.finhub.finhot

import kotlinx.serialization.Serializable

@Serializable
data class StoryReport (
    val id: String,
    val title: String,
    val source: Source,
    val publishedAt: String
)
