/*
 * Key function giving null whatever item it is called with.
 */
package website.finhub.finhot

object TopicsScreenNoKey : (Any?) -> String? {
    override fun invoke(it: Any?): String? = null
}
