/*
 * Key function that returns null for any item passed to it.
 */
package website.finhub.finhot

object ReportsNullKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
