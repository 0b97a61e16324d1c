/*
 * Draws the lazy-list row at an index by handing that citation and the model to CitationRow; an
 * out-of-range index throws.
 */
package website.finhub.finhot

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class IssueScreenItem(
    private val items: List<Citation>,
    private val vm: FinHOTModel,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val citation = items[index]
        CitationRow(vm, citation)
    }
}
