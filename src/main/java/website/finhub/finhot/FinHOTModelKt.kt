package website.finhub.finhot

import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.serializer

/** The site's JSON: keys the app does not know are skipped. */
val wireJson = Json { ignoreUnknownKeys = true }

/** A stable hex SHA-256 digest of the text. */
fun fingerprint(text: String): String =
	MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

/**
 * The anchor to scroll back to: the anchor while it is still listed, else the nearest item before
 * it in the previous list that is still listed, else null.
 */
fun restoredAnchor(anchor: String?, previous: List<String>, current: List<String>): String? {
	if (anchor == null || anchor in current) return anchor
	return previous.take(previous.indexOf(anchor).coerceAtLeast(0)).lastOrNull { it in current }
}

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
