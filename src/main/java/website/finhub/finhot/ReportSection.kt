/*
 * Serializable labelled list of citations; summary is optional and defaults to null when omitted.
 */
package website.finhub.finhot

import kotlinx.serialization.Serializable

@Serializable
data class ReportSection(
    val label: String,
    val items: List<Citation>,
    val summary: String? = null
)
