/*
 * Holds the reader's screen state: a stored library of reading data, category and chart lists read
 * from bundled assets, a navigation stack and a paged article feed loaded from the API. Each fetch
 * runs in the view model's scope, cancels the previous one and takes a new generation number, so
 * only the newest fetch clears the loading flag. Scroll position is kept as an anchor item id plus
 * an offset, and is restored through restoredAnchor after going back to the feed or reloading it.
 * Library changes all pass through save, which updates state and writes JSON to shared
 * preferences.
 */
package website.finhub.finhot

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.security.MessageDigest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.serializer

class FinHOTModel(application: Application) : AndroidViewModel(application) {
    val api = ApiClient()
    /**
     * The preferences file name includes a digest of api.base, so each API base keeps its own
     * stored library.
     */
    private val preferences = application.getSharedPreferences("reader-${fingerprint(api.base)}", Context.MODE_PRIVATE)
    var library by mutableStateOf(preferences.getString("library", null)?.let { wireJson.decodeFromString<Library>(it) } ?: Library()); private set
    val categories = wireJson.decodeFromString<List<Category>>(application.assets.open("categories.json").bufferedReader().use { it.readText() })
    val charts = wireJson.decodeFromString<List<ChartPage>>(application.assets.open("chronicle.json").bufferedReader().use { it.readText() })

    val stack = mutableStateListOf<Screen>()
    var tab by mutableStateOf(0)
    var reportKind by mutableStateOf(ReportKind.DAILY)
    var query by mutableStateOf(FeedQuery()); private set
    var unreadOnly by mutableStateOf(false)
    var feed by mutableStateOf(FeedWindow()); private set
    var loading by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    var restartRequired by mutableStateOf(false); private set
    var restoreVersion by mutableStateOf(0); private set
    var feedAnchor: String? = null
    var feedOffset = 0
    private var previousIDs = emptyList<String>()
    private var generation = 0
    private var fetchJob: Job? = null
    private var restorePageCount = 0

    /**
     * An equal query is ignored; a new one resets the scroll to the top and reloads from the first
     * page.
     */
    fun updateQuery(value: FeedQuery) { if (query == value) return; query = value; feedAnchor = null; feedOffset = 0; refresh() }
    /**
     * The anchor is the item before the first visible one, so index 3 anchors ids[2] and index 0
     * gives a null anchor with offset 0. While a restore is pending, an empty list from the
     * cleared feed is ignored so the saved ids survive.
     */
    fun rememberFeed(index: Int, offset: Int, ids: List<String>) {
        if (restorePageCount > 0 && ids.isEmpty()) return
        previousIDs = ids
        feedAnchor = ids.getOrNull(index - 1)
        feedOffset = if (feedAnchor == null) 0 else offset
    }
    fun open(screen: Screen) { stack.add(screen) }
    /**
     * Returning to the feed root reloads a stale feed in restoring mode, otherwise it only
     * restores the position.
     */
    fun back() {
        stack.removeLastOrNull()
        if (stack.isEmpty() && tab == 0) {
            if (feed.validUntil <= System.currentTimeMillis()) refresh(restoring = true)
            else restorePosition()
        }
    }
    fun onForeground() {
        if (stack.isEmpty() && tab == 0 && feed.pages > 0 && feed.validUntil <= System.currentTimeMillis()) refresh(true)
    }
    val visibleItems: List<Article> get() = feed.items.filter { !unreadOnly || it.id !in library.readIDs }

    /**
     * A fallback anchor gets offset 0 because the old offset belonged to another item; the version
     * bump tells the UI to scroll.
     */
    private fun restorePosition() {
        val restored = restoredAnchor(feedAnchor, previousIDs, visibleItems.map { it.id })
        if (restored != feedAnchor) feedOffset = 0
        feedAnchor = restored
        restoreVersion++
    }

    fun refresh(restoring: Boolean = false) = fetch(reset = true, restoring = restoring)
    /**
     * An invalid cursor starts over, an interrupted restore retries with the same page count, and
     * an empty feed loads its first page.
     */
    fun retryFeed() {
        if (restartRequired) refresh()
        else if (restorePageCount > 0) refresh(restoring = true)
        else if (feed.items.isEmpty()) refresh()
        else more()
    }
    fun more() { if (!loading && feed.hasMore) fetch(reset = false) }

    private fun fetch(reset: Boolean, restoring: Boolean = false) {
        fetchJob?.cancel()
        val token = ++generation
        val localQuery = query
        // This reads feed.pages before the feed is cleared. With 3 loaded pages the count becomes
        // 3; if that restore fails, the count stays 3, so a retry still loads 3 pages. A plain
        // refresh sets 0, which gives one target page.
        if (reset) restorePageCount = if (restoring) maxOf(1, restorePageCount, feed.pages) else 0
        val targetPages = restorePageCount.coerceAtLeast(1)
        if (reset) feed = FeedWindow()
        // 非恢复的刷新从列表顶部开始。
        if (reset && !restoring) {
            feedAnchor = null
            feedOffset = 0
        }
        loading = true
        error = null
        restartRequired = false
        fetchJob = viewModelScope.launch {
            try {
                var next = feed
                // Pages are built in a local window and published only at the end. After the first
                // page, loading stops once hasMore is false. The check after each call keeps a
                // cancelled fetch from appending.
                repeat(targetPages) {
                    if (it == 0 || next.hasMore) {
                        val (page, validUntil) = api.items(localQuery, next.cursor)
                        ensureActive()
                        next = next.append(page, validUntil)
                    }
                }
                ensureActive()
                feed = next
                // The count is cleared only on success, so a failed restore can be retried.
                restorePageCount = 0
                if (restoring) restorePosition() else if (reset) restoreVersion++
            } catch (error: CancellationException) {
                // 协程取消需要继续向上抛出，不能显示给用户。
                throw error
            } catch (value: Exception) {
                error = userMessage(value)
                // This flag makes retryFeed start over instead of asking for the next page.
                restartRequired = value is ApiError && value.code == "invalid_cursor"
            } finally {
                // 取消来自新请求时，新请求自己的 finally 会保留正确的加载状态。
                if (generation == token) loading = false
            }
        }
    }

    private fun save(value: Library) { library = value; preferences.edit { putString("library", wireJson.encodeToString(value)) } }
    fun bookmark(id: String) = save(library.toggleBookmark(id))
    fun markRead(id: String) = save(library.markRead(id))
    fun markUnread(id: String) = save(library.markUnread(id))
    fun position(id: String, fingerprint: String, block: String) = save(library.savePosition(id, fingerprint, block))
    fun textSize(size: Int) = save(library.copy(textSize = size))
}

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
    // With anchor c, previous [a, b, c, d] and current [a, d], take(2) leaves [a, b] and the
    // result is a. An anchor missing from previous gives index -1, which becomes 0 and returns
    // null.
    return previous.take(previous.indexOf(anchor).coerceAtLeast(0)).lastOrNull { it in current }
}

/**
 * Any schemaVersion other than 1 fails the require check before decoding.
 */
suspend inline fun <reified T> ApiClient.publicGet(path: String): T {
    val response = get(path)
    require(response.json.jsonObject["schemaVersion"]?.jsonPrimitive?.int == 1) { "接口版本暂不支持。" }
    return wireJson.decodeFromJsonElement(serializer<T>(), response.json)
}

/**
 * Unlike publicGet, this adds the api/site/ prefix and skips the schema version check.
 */
suspend inline fun <reified T> ApiClient.siteGet(path: String, query: Map<String, String> = emptyMap()): T =
    wireJson.decodeFromJsonElement(serializer<T>(), get("api/site/$path", query).json)
