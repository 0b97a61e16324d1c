/*
 * Serializable issue record whose period and title fields are all optional and default to null.
 */
package website.finhub.finhot

import kotlinx.serialization.Serializable

@Serializable
data class Issue(
    val date: String? = null,
    val week: String? = null,
    val month: String? = null,
    val leadTitle: String? = null,
    val headline: String? = null
) {
    /**
     * Returns the period field matching kind; requireNotNull throws IllegalArgumentException when
     * that field is null.
     */
    fun key(kind: ReportKind): String = when (kind) {
        ReportKind.DAILY -> requireNotNull(date)
        ReportKind.WEEKLY -> requireNotNull(week)
        ReportKind.MONTHLY -> requireNotNull(month)
    }
}
