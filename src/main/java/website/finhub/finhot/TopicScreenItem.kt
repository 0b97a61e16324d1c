package website.finhub.finhot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Each topic-page row is drawn as one ArticleCard.
 */
class TopicScreenItem(val items: List<Any?>, val vm: FinHOTModel) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Items must be Article, or this cast throws.
        val article = items[index] as Article
        ArticleCard(vm, article)
    }
}
