/*
 * Serializable report where sections are required, every other field is optional, and flashes
 * defaults to an empty list.
 */
package website.finhub.finhot

import kotlinx.serialization.Serializable

@Serializable
data class Report(
    val sections: List<ReportSection>,
    val date: String? = null,
    val week: String? = null,
    val month: String? = null,
    val lead: Lead? = null,
    val headline: String? = null,
    val overview: String? = null,
    val flashes: List<Citation> = emptyList(),
)
