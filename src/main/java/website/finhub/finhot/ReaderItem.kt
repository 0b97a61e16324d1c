/*
 * Draws one reader block as a lazy-list row: its HTML at the library text size held by the model,
 * then its image at full width.
 */
package website.finhub.finhot

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import coil.compose.AsyncImage

class ReaderItem(
    private val items: List<ReadingBlock>,
    private val vm: FinHOTModel,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val block = items[index]
        block.html?.let { NativeHtml(it, vm.library.textSize) }
        // A block with both HTML and an image shows both, text first; a block with neither draws
        // nothing.
        block.imageURL?.let {
            AsyncImage(
                model = it,
                contentDescription = "报道配图",
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
