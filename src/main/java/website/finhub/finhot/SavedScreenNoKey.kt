/*
 * Key function that returns null for every item it receives.
 */
package website.finhub.finhot

object SavedScreenNoKey : (Any?) -> String? {
    override fun invoke(it: Any?): String? = null
}
