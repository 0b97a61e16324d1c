/*
 * Holds a title and its lead paragraph as one serializable value.
 */
package website.finhub.finhot

import kotlinx.serialization.Serializable

@Serializable
data class Lead(
    val title: String,
    val leadParagraph: String,
)
