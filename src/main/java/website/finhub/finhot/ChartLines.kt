package website.finhub.finhot

import kotlinx.serialization.Serializable

/**
 * Private, so only this file can use it; series values may be null.
 */
@Serializable
private data class ChartLines(
    val dates: List<String>,
    val seriesData: Map<String, List<Double?>>
)
