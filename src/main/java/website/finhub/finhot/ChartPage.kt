/*
 * Serializable record of one chart's group, slug, card text and chart note.
 */
package website.finhub.finhot

import kotlinx.serialization.Serializable

@Serializable
data class ChartPage(
    val group: String,
    val slug: String,
    val cardTitle: String,
    val cardBlurb: String,
    val chartNote: String,
)
