/*
 * Serializable record of one article's detail, from its required identity, source and links to
 * optional content.
 */
package website.finhub.finhot

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding and then stay null or empty.
 */
@Serializable
data class ArticleDetail(
    val id: String,
    val title: String,
    val source: Source,
    val links: Links,
    val readingMode: String,
    val summary: String? = null,
    val reason: String? = null,
    val publishedAt: String? = null,
    val body: ArticleBody? = null,
    val relatedStories: List<StoryRef> = emptyList()
)
