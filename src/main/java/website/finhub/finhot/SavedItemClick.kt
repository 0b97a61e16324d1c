/*
 * Click handler for a saved entry that marks the item unread in history mode and otherwise calls
 * bookmark with the item's id.
 */
package website.finhub.finhot

class SavedItemClick(
    private val history: Boolean,
    private val vm: FinHOTModel,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        if (history) {
            vm.markUnread(id)
        } else {
            vm.bookmark(id)
        }
    }
}
