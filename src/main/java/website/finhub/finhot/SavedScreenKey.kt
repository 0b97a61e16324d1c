package website.finhub.finhot

/**
 * Maps a row index to its item's key; the index must lie within items.
 */
class SavedScreenKey(val key: Function1<Any?, Any?>, val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = key(items[i])
}
