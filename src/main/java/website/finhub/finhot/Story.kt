/*
 * Serializable story record; digest and latest default to null, so decoded input may omit them.
 */
package website.finhub.finhot

import kotlinx.serialization.Serializable

@Serializable
data class Story(
    val title: String,
    val sourceCount: Int,
    val reportCount: Int,
    val reports: List<StoryReport>,
    val digest: String? = null,
    val latest: String? = null,
)
