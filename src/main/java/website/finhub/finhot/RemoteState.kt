/*
 * Holds a fetched value or an error message; both default to null.
 */
package website.finhub.finhot

internal data class RemoteState<T>(
    val value: T? = null,
    val error: String? = null,
)
