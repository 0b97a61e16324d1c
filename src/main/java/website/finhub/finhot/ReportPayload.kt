/*
 * Serializable envelope that pairs one Report with an integer schema version.
 */
package website.finhub.finhot

import kotlinx.serialization.Serializable

@Serializable
data class ReportPayload(
    val schemaVersion: Int,
    val report: Report
)
