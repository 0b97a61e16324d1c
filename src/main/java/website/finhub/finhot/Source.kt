/*
 * Holds a single name as a kotlinx-serializable value for encoding and decoding.
 */
package website.finhub.finhot

import kotlinx.serialization.Serializable

@Serializable data class Source(val name: String)
