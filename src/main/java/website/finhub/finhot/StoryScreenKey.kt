/*
 * Looks up the item at an index and returns its computed key.
 */
package website.finhub.finhot

class StoryScreenKey(val key: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
