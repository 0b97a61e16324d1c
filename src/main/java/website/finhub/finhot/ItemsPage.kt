package website.finhub.finhot

import kotlinx.serialization.Serializable

/**
 * No defaults, so decoding fails when any of these keys is missing.
 */
@Serializable
data class ItemsPage(
    val schemaVersion: Int,
    val items: List<Article>,
    val page: Page,
)

/** The paging of one feed page; nextCursor is absent on the last. */
@Serializable
data class Page(val nextCursor: String? = null, val hasMore: Boolean)
