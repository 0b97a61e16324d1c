/*
 * Holds one page of articles, with its page number and the total page count.
 */
package website.finhub.finhot

import kotlinx.serialization.Serializable

@Serializable
data class TopicPage(
    val items: List<Article>,
    val page: Int,
    val pageCount: Int,
)
