/*
 * Exception carrying a numeric status, an optional code and a required message.
 */
package website.finhub.finhot

class ApiError(
    val status: Int,
    val code: String? = null,
    override val message: String
) : Exception(message)
