/*
 * Turns a list index into the content type of that item.
 */
package website.finhub.finhot

class TopicScreenContentType(val contentType: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
