/*
 * Serializable chart payload that keeps its metadata typed but leaves series as raw JSON.
 */
package website.finhub.finhot

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class ChartWire(
    val meta: ChartMeta,
    val series: JsonElement,
)
