/*
 * Records each emitted list position as a reading position in the model, tagged with the article
 * id and the document fingerprint.
 */
package website.finhub.finhot

import kotlinx.coroutines.flow.FlowCollector

class ReaderPositionCollector(
    private val keys: List<String>,
    private val vm: FinHOTModel,
    private val item: ArticleDetail,
    private val document: ReadingDocument,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        // A negative or too-large position is dropped silently.
        val key = keys.getOrNull(value) ?: return
        vm.position(item.id, document.fingerprint, key)
    }
}
