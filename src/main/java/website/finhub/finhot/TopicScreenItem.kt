/*
 * Draws the article at the given lazy-list index as an ArticleCard bound to the model.
 */
package website.finhub.finhot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class TopicScreenItem(val items: List<Article>, val vm: FinHOTModel) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val article = items[index]
        ArticleCard(vm, article)
    }
}
