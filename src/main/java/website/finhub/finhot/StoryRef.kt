/*
 * Serializable value holding a story's public id and title, with equality and copy by field.
 */
package website.finhub.finhot

import kotlinx.serialization.Serializable

@Serializable
data class StoryRef(
    val publicId: String,
    val title: String
)
