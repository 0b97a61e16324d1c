package website.finhub.finhot

/**
 * Every item yields a null key, so topic rows get no key of their own.
 */
object TopicScreenNoKey : Function1<Any?, String?> {
    override fun invoke(p1: Any?): Nothing? = null
}
