/*
 * Fetches JSON from an HTTPS base over HttpURLConnection on the IO dispatcher. It keeps an
 * in-memory cache keyed by full URL, which serves fresh entries directly and revalidates stale
 * ones with ETags. It also keeps a shared back-off deadline taken from Retry-After on 429 and 503
 * responses. Both the cache and retryUntil are touched only inside synchronized(cache). items
 * builds the feed query, calls get and checks the decoded page's schema version, and userMessage
 * turns thrown exceptions into user-facing text.
 */
package website.finhub.finhot

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import java.net.URLEncoder
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ApiClient(
    val base: String = "https://www.newsfeed.example",
) {
    init {
        // Construction fails with IllegalArgumentException for a non-https base or one with no
        // host.
        require(URI(base).scheme == "https" && URI(base).host != null)
    }

    // Access-ordered, so the least recently used entry is dropped once more than 64 are held.
    private val cache = object : LinkedHashMap<String, Cached>(16, .75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Cached>) = size > 64
    }
    /**
     * Epoch millis before which every get fails at once with a 429 ApiError; 0 means no back-off.
     */
    private var retryUntil = 0L

    suspend fun get(path: String, query: Map<String, String> = emptyMap()): Resource = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis()
        synchronized(cache) {
            // The seconds shown are rounded up: 1500 ms left gives 1500/1000+1 = 2, and exactly
            // 2000 ms gives 3.
            if (retryUntil > now) throw ApiError(429, null, "服务繁忙，请在 ${(retryUntil - now) / 1000 + 1} 秒后重试。")
        }
        val q = query.entries
            .joinToString("&", prefix = if (query.isEmpty()) "" else "?") { (key, value) -> "${key.encode()}=${value.encode()}" }
        val url = "$base/$path$q"
        val known = synchronized(cache) { cache[url] }
        // A fresh hit skips the network, but the stored text is parsed again on every call.
        if (known != null && known.deadline > now) return@withContext Resource(wireJson.parseToJsonElement(known.body), known.deadline)
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 15_000
            connection.readTimeout = 20_000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "FinHOT-Android/0.1")
            val etag = known?.etag
            // Sending the stored ETag on a stale entry lets the server answer 304 and reuse the
            // cached body.
            if (etag != null) connection.setRequestProperty("If-None-Match", etag)
            val status = connection.responseCode
            val body = if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // A 304 with no cached entry to reuse is reported as a 502 ApiError.
                known?.body ?: throw ApiError(502, null, "缺少可验证的缓存，请重新读取。")
            } else if (status !in 200..299) {
                val retryDeadline = connection.getHeaderField("Retry-After")?.let {
                    // Retry-After is either delta seconds ("30" gives now + 30000) or an HTTP
                    // date; an unparseable value gives null and sets no back-off.
                    it.toLongOrNull()?.times(1_000)?.plus(now) ?: httpDate(it)
                }
                // maxOf keeps the later deadline when several throttled responses overlap.
                if (status in listOf(429, 503) && retryDeadline != null && retryDeadline > now) {
                    synchronized(cache) { retryUntil = maxOf(retryUntil, retryDeadline) }
                }
                val errorBody = connection.errorStream?.bufferedReader()?.use { it.readText() }
                // Non-JSON or empty error bodies leave code null. Otherwise invalid_cursor wins
                // over any status-based message.
                val code = runCatching { wireJson.parseToJsonElement(errorBody ?: "").jsonObject["code"]?.jsonPrimitive?.content }.getOrNull()
                val message = when {
                    code == "invalid_cursor" -> "列表范围已变化，请刷新列表。"
                    status == 404 -> "内容尚未发布或已不可用。"
                    status == 429 || status == 503 -> "服务繁忙，请稍后重试。"
                    else -> "网站暂时无法响应（$status）。"
                }
                throw ApiError(status, code, message)
            } else {
                connection.inputStream.bufferedReader().use { it.readText() }
            }
            // A 304 may omit Cache-Control, so the policy stored with the entry is carried
            // forward.
            val policy = connection.getHeaderField("Cache-Control") ?: known?.policy ?: ""
            // A missing max-age gives 0: the entry is stale at once but is still stored for ETag
            // revalidation.
            val maxAge = Regex("(?:^|,)\\s*max-age=(\\d+)").find(policy)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
            // Freshness left after subtracting the larger of the reported age and the clock skew.
            val age = connection.getHeaderFieldLong("Age", 0L) * 1_000
            val skew = connection.getHeaderField("Date")?.let(::httpDate)?.let { System.currentTimeMillis() - it } ?: 0L
            // For max-age=60, Age 10 and a Date 3 s behind the local clock, lifetime is 60000 -
            // max(10000, 3000, 0) = 50000 ms.
            val lifetime = (maxAge * 1_000 - maxOf(age, skew, 0L)).coerceAtLeast(0)
            val deadline = System.currentTimeMillis() + lifetime
            val json = wireJson.parseToJsonElement(body)
            // Only api/v1 paths are cached, and the policy check is a plain substring test.
            if (path.startsWith("api/v1/") && "no-store" !in policy && "no-cache" !in policy) {
                synchronized(cache) {
                    // Falling back to the previous ETag keeps revalidation possible when a 304
                    // omits one.
                    cache[url] = Cached(body, connection.getHeaderField("ETag") ?: known?.etag, deadline, policy)
                }
            }
            Resource(json, deadline)
        } finally {
            connection.disconnect()
        }
    }

    suspend fun items(query: FeedQuery, cursor: String?): Pair<ItemsPage, Long> {
        val search = query.search.trim()
        // Length is counted in code points, so a surrogate pair counts as one. A failure throws
        // IllegalArgumentException, whose message userMessage shows.
        require(search.isEmpty() || search.codePointCount(0, search.length) in 2..200) { "请输入 2–200 个字符的搜索词。" }
        val params = mutableMapOf(
            "mode" to if (search.isEmpty()) query.mode else "all",
            "window" to "7d",
            "by" to "timeline",
            "limit" to "30",
        )
        if (search.isNotEmpty()) params["q"] = search
        if (query.category.isNotEmpty()) params["category"] = query.category
        if (cursor != null) params["cursor"] = cursor
        val result = get("api/v1/items", params)
        val page = wireJson.decodeFromJsonElement(ItemsPage.serializer(), result.json)
        require(page.schemaVersion == 1) { "接口版本暂不支持。" }
        return page to result.deadline
    }

    private fun String.encode() = URLEncoder.encode(this, "UTF-8")

    private fun httpDate(value: String): Long? = runCatching {
        ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()
    }.getOrNull()

    private data class Cached(val body: String, val etag: String?, val deadline: Long, val policy: String)
}

/**
 * SocketTimeoutException is an IOException, so its branch must stay ahead of the IOException
 * branch to keep its own message.
 */
fun userMessage(error: Exception): String = when (error) {
    is ApiError -> error.message
    is SerializationException -> "网站返回的数据暂时无法识别，请稍后重试。"
    is SocketTimeoutException -> "网站响应超时，请稍后重试。"
    is IOException -> "网络连接失败，请检查网络后重试。"
    is IllegalArgumentException -> error.message ?: "请求条件不正确，请调整后重试。"
    else -> "暂时无法读取，请稍后重试。"
}
