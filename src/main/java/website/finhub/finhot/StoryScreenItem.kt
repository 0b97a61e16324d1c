package website.finhub.finhot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

class StoryScreenItem(val items: List<Any?>, val vm: FinHOTModel) :
    Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Composable
    override fun invoke(`$this$item`: LazyItemScope, index: Int, `$composer`: Composer, `$changed`: Int) {
        // Items must be StoryReport, or this cast throws.
        val report = items[index] as StoryReport
        // Two-line label: the title, then the source name and display date joined by " · ".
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
