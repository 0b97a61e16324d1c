/*
 * Groups chart metadata with date labels and value series keyed by name.
 */
package website.finhub.finhot

data class ChartPayload(
    val meta: ChartMeta,
    val dates: List<String>,
    val lines: Map<String, List<Double>>,
)
