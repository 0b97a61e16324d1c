/*
 * Pairs a JSON element with a deadline value held as a Long.
 */
package website.finhub.finhot

import kotlinx.serialization.json.JsonElement

data class Resource(val json: JsonElement, val deadline: Long)
