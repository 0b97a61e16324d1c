/*
 * Serializable data record describing one article and the source it came from.
 */
package website.finhub.finhot

import kotlinx.serialization.Serializable

/**
 * Every field except id, title and source has a default, so decoding accepts input where those
 * fields are missing.
 */
@Serializable
data class Article(
    val id: String,
    val title: String,
    val source: Source,
    val summary: String? = null,
    val reason: String? = null,
    val publishedAt: String? = null,
    val discoveredAt: String? = null,
    val category: String? = null,
    val selected: Boolean = false
)
