/*
 * Draws one lazy-list row as a button showing a story report's title, then its source name and
 * display date on a second line.
 */
package website.finhub.finhot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

class StoryScreenItem(val items: List<StoryReport>, val vm: FinHOTModel) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val report = items[index]
        // Clicking passes an article page for the report's id to vm.open.
        TextButton(
            onClick = { vm.open(Screen.ArticlePage(report.id)) },
            content = {
                Text(
                    text = "${report.title}\n${report.source.name} · ${report.publishedAt.displayDate()}",
                )
            },
        )
    }
}
