/*
 * Holds the list of topics, decoded or encoded as one serializable object.
 */
package website.finhub.finhot

import kotlinx.serialization.Serializable

@Serializable
data class TopicDirectory(
    val topics: List<Topic>
)
