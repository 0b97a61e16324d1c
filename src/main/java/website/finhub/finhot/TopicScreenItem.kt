package website.finhub.finhot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Each topic-page row is drawn as one ArticleCard.
 */
class TopicScreenItem(val items: List<Any?>, val vm: FinHOTModel) :
    Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Composable
    override fun invoke(`$this$item`: LazyItemScope, index: Int, `$composer`: Composer, `$changed`: Int) {
        // Items must be Article, or this cast throws.
        val article = items[index] as Article
        ArticleCard(vm, article)
    }
}
