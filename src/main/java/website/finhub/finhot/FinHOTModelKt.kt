package website.finhub.finhot

import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.serializer

suspend inline fun <reified T> ApiClient.publicGet(path: String): T {
	val response = get(path)
	// Only schemaVersion 1 is accepted. A missing or different version fails before decoding.
	require(response.json.jsonObject["schemaVersion"]?.jsonPrimitive?.int == 1) { "接口版本暂不支持。" }
	return wireJson.decodeFromJsonElement(serializer<T>(), response.json)
}

/**
 * Site endpoints are decoded without the schema version check.
 */
suspend inline fun <reified T> ApiClient.siteGet(path: String, query: Map<String, String> = emptyMap()): T =
	wireJson.decodeFromJsonElement(serializer<T>(), get("api/site/$path", query).json)
