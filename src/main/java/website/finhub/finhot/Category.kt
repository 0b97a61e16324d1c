/*
 * Serializable record pairing a category key with its label.
 */
package website.finhub.finhot

import kotlinx.serialization.Serializable

@Serializable
data class Category(
    val key: String,
    val label: String
)
