package website.finhub.finhot

/**
 * Every item yields a null key, so saved rows get no key of their own.
 */
object SavedScreenNoKey : Function1<Any?, String?> {
    override fun invoke(p1: Any?): Nothing? = null
}
