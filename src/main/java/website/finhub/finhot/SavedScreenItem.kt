/*
 * Draws one lazy-list row for the saved id at an index: its saved row, a button labelled by the
 * history flag, then a divider.
 */
package website.finhub.finhot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class SavedScreenItem(val items: List<String>, val vm: FinHOTModel, val history: Boolean) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val id = items[index]
        SavedRow(vm, id)
        // The click handler is remembered per history, vm and id, so it is rebuilt only when one
        // of them changes.
        TextButton(
            onClick = remember(history, vm, id) { SavedItemClick(history, vm, id) },
            content = {
                Text(
                    text = if (history) "标为未读" else "移除收藏",
                )
            },
        )
        HorizontalDivider()
    }
}
