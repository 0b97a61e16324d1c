package website.finhub.finhot

import kotlinx.serialization.Serializable

/** A serializable list of items tagged with a schema version. */
@Serializable
data class CollectionPayload<T>(
    val schemaVersion: Int,
    val items: List<T>,
)
