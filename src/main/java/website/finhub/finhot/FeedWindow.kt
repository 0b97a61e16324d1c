/*
 * Each append returns a new window that merges one page's articles by id, adopts its cursor and
 * keeps the earliest deadline.
 */
package website.finhub.finhot

/** Feed state accumulated page by page, with items de-duplicated by id. */
data class FeedWindow(
    val items: List<Article> = emptyList(),
    val cursor: String? = null,
    val hasMore: Boolean = false,
    val pages: Int = 0,
    val validUntil: Long = 0,
) {
    fun append(page: ItemsPage, deadline: Long): FeedWindow {
        val merged = LinkedHashMap<String, Article>()
        items.forEach { merged[it.id] = it }
        // A repeated id takes the newer article but keeps its first position, because re-putting a
        // LinkedHashMap key leaves insertion order unchanged.
        page.items.forEach { merged[it.id] = it }
        // The first page sets validUntil directly, since the default 0 would otherwise always win
        // minOf.
        return FeedWindow(
            items = merged.values.toList(),
            cursor = page.page.nextCursor,
            hasMore = page.page.hasMore && page.page.nextCursor != null,
            pages = pages + 1,
            validUntil = if (pages == 0) deadline else minOf(validUntil, deadline),
        )
    }
}
