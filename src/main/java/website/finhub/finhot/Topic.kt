/*
 * Serializable topic with slug, name, definition text and an Int total, compared by value.
 */
package website.finhub.finhot

import kotlinx.serialization.Serializable

@Serializable
data class Topic(
    val slug: String,
    val name: String,
    val definition: String,
    val total: Int
)
