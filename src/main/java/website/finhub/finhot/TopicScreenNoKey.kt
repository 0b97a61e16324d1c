/*
 * Returns null as the key for any item passed in.
 */
package website.finhub.finhot

object TopicScreenNoKey : (Any?) -> String? {
    override fun invoke(it: Any?): String? = null
}
