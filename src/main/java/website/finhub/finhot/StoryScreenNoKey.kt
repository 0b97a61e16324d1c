/*
 * Key function that ignores its argument and always returns null.
 */
package website.finhub.finhot

object StoryScreenNoKey : (Any?) -> String? {
    override fun invoke(it: Any?): String? = null
}
