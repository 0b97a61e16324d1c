package website.finhub.finhot

import java.io.IOException
import java.net.SocketTimeoutException

import kotlinx.serialization.SerializationException

/**
 * Order matters: SocketTimeoutException is an IOException and SerializationException an
 * IllegalArgumentException, so each narrower branch must come first.
 */
fun userMessage(error: Exception): String = when (error) {
    is ApiError -> error.message
    is SerializationException -> "网站返回的数据暂时无法识别，请稍后重试。"
    is SocketTimeoutException -> "网站响应超时，请稍后重试。"
    is IOException -> "网络连接失败，请检查网络后重试。"
    is IllegalArgumentException -> error.message ?: "请求条件不正确，请调整后重试。"
    else -> "暂时无法读取，请稍后重试。"
}
