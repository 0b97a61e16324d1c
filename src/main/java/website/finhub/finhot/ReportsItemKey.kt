/*
 * Maps a list index to the key computed for the item there.
 */
package website.finhub.finhot

class ReportsItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(it: Int): Any? = key(items[it])
}
