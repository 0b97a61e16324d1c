package website.finhub.finhot

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray

/**
 * Private, so only this file can use it; series values may be null.
 */
@Serializable
private data class ChartLines(
    val dates: List<String>,
    val seriesData: Map<String, List<Double?>>
)

/**
 * Reads the chart's series, either {dates, seriesData} or a list of ChartPoint (one line named
 * after the chart). A date where any series has no value is left out of every line.
 */
fun ChartWire.payload(): ChartPayload {
    if (series is JsonArray) {
        val points = wireJson.decodeFromJsonElement(ListSerializer(ChartPoint.serializer()), series)
        return ChartPayload(meta, points.map { it.date }, mapOf(meta.name to points.map { it.value }))
    }
    val lines = wireJson.decodeFromJsonElement(ChartLines.serializer(), series)
    val kept = lines.dates.indices.filter { i -> lines.seriesData.values.all { it.getOrNull(i) != null } }
    return ChartPayload(meta, kept.map { lines.dates[it] }, lines.seriesData.mapValues { (_, values) -> kept.map { values[it]!! } })
}
