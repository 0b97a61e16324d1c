/*
 * Serializable single data point pairing a date string with its numeric value.
 */
package website.finhub.finhot

import kotlinx.serialization.Serializable

@Serializable
data class ChartPoint(
    val date: String,
    val value: Double,
)
