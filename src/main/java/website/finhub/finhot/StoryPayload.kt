/*
 * Wraps one Story with a schema version number for kotlinx serialization.
 */
package website.finhub.finhot

import kotlinx.serialization.Serializable

@Serializable
data class StoryPayload(
    val schemaVersion: Int,
    val story: Story,
)
