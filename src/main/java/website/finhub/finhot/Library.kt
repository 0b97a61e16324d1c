package website.finhub.finhot

import kotlinx.serialization.Serializable

// Persisted bookmarks / read state / reading position.

@Serializable
data class Library(
    val bookmarks: List<String> = emptyList(), // 收藏 ids, newest first
    val readIDs: List<String> = emptyList(),   // 已读 ids, newest first
    // Reading position per read article (id -> fingerprint + block anchor).
    // Unread articles don't keep one; trimmed along with the capped read list.
    val positions: Map<String, Checkpoint> = emptyMap(),
    val textSize: Int = 18,
) {
    fun toggleBookmark(id: String): Library {
        // Adding puts the id first to keep newest-first order; removing drops it.
        return copy(bookmarks = if (id in bookmarks) bookmarks - id else listOf(id) + bookmarks)
    }

    /**
     * Reading an id again moves it to the front without duplicating it, so markUnread removes
     * every copy.
     */
    fun markRead(id: String): Library {
        // Keep at most the 5000 most recent reads.
        val reads = (listOf(id) + readIDs.filter { it != id }).take(5000)
        val keep = reads.toSet()
        // Positions of ids pushed past the 5000 cap are dropped with them.
        return copy(readIDs = reads, positions = positions.filterKeys { it in keep })
    }

    fun markUnread(id: String): Library =
        copy(readIDs = readIDs - id, positions = positions - id)

    /** Remember where the user stopped in an article (block anchor). Only
     *  tracked for articles already marked read; others are left unchanged. */
    fun savePosition(id: String, fingerprint: String, block: String): Library =
        if (id in readIDs) copy(positions = positions + (id to Checkpoint(fingerprint, block)))
        else this
}
