package website.finhub.finhot

import kotlinx.serialization.Serializable

/**
 * Article body. Either field may be absent; both default to null.
 */
@Serializable
data class ArticleBody(val zh: String? = null, val original: String? = null)
