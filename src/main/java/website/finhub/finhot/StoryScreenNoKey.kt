package website.finhub.finhot

/**
 * Every item yields a null key, so story rows get no key of their own.
 */
object StoryScreenNoKey : Function1<Any?, String?> {
    override fun invoke(p1: Any?): Nothing? = null
}
