/*
 * Checks, without screens, the rules the jobs rest on. These cover ApiClient's caching,
 * revalidation and error messages against Site, and the plain functions that merge feed pages,
 * restore anchors, split articles into blocks, keep the read and bookmark lists and read chart
 * series. Each test compares whole results built inline.
 */
package website.finhub.finhot

import java.io.IOException
import java.net.SocketTimeoutException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test

/** The rules that the jobs rest on. */
class RulesTest {
    private val api = ApiClient()

    @Before
    fun site() {
        Site.start()
        Site.requests.clear()
    }

    /**
     * Expects call to throw, and returns the user message for what it threw.
     */
    private suspend fun failure(call: suspend () -> Any) = userMessage(runCatching { call() }.exceptionOrNull() as Exception)

    @Test
    fun apiClientCachesAndRevalidates() = runBlocking {
        api.get("api/v1/hot")
        api.get("api/v1/hot")
        // Only one request reached Site: with max-age 60, the second get is answered from the
        // client's cache.
        assertEquals(listOf("/api/v1/hot 200"), Site.requests)
        Site.maxAge = 0
        try {
            api.get("api/v1/stories/s1")
            val again = api.get("api/v1/stories/s1")
            // With max-age 0 the second get revalidates. Site's ETag, a hash of the unchanged
            // body, matches, so it answers 304 and the client returns the body it cached.
            assertEquals("/api/v1/stories/s1 304", Site.requests.last())
            assertEquals("降准落地", again.json.jsonObject["story"]!!.jsonObject["title"]!!.jsonPrimitive.content)
        } finally {
            Site.maxAge = 60
        }
    }

    @Test
    fun apiClientErrors() = runBlocking {
        // The cursor "gone" matches no item, so Site answers 400 invalid_cursor.
        assertEquals("列表范围已变化，请刷新列表。", failure { api.items(FeedQuery(), "gone") })
        assertEquals("内容尚未发布或已不可用。", failure { api.get("api/v1/items/gone") })
        // Counted in code points: one emoji is one character.
        assertEquals("请输入 2–200 个字符的搜索词。", failure { api.items(FeedQuery(search = " 😀 "), null) })
        Site.busySeconds = 2
        assertEquals("服务繁忙，请稍后重试。", failure { api.get("api/v1/hot") })
        Site.busySeconds = 0
        // After the 503 with Retry-After 2, a call within those 2 seconds fails with the wait
        // named. The unchanged request count shows the client refused it locally.
        val asked = Site.requests.size
        assertEquals("服务繁忙，请在 2 秒后重试。", failure { api.get("api/v1/hot") })
        assertEquals(asked, Site.requests.size)
    }

    @Test
    fun feedWindowAppend() {
        fun article(id: String, title: String = id) = Article(id, title, Source("s"))
        val first = FeedWindow().append(ItemsPage(1, listOf(article("a"), article("b")), Page("b", true)), 500)
        val next = first.append(ItemsPage(1, listOf(article("b", "new b"), article("c")), Page(null, true)), 300)
        // append merges by ID: b keeps its place but takes the newer copy. hasMore comes from the
        // last page, the page count rises to 2, and validUntil becomes 300 while the first window
        // keeps 500.
        assertEquals(listOf("a", "b", "c"), next.items.map { it.id })
        assertEquals("new b", next.items[1].title)
        assertEquals(false, next.hasMore)
        assertEquals(2, next.pages)
        assertEquals(500L to 300L, first.validUntil to next.validUntil)
    }

    @Test
    fun restoredAnchorFallsBack() {
        val previous = listOf("a", "b", "c")
        assertEquals("c", restoredAnchor("c", previous, listOf("c", "d")))
        // If the anchor is gone, the search walks back through the previous list: c and b are
        // missing, so a is chosen, and null results when none survive.
        assertEquals("a", restoredAnchor("c", previous, listOf("d", "a")))
        assertNull(restoredAnchor("c", previous, listOf("d")))
    }

    @Test
    fun readingDocumentBlocks() {
        fun detail(html: String, mode: String = "full") = ArticleDetail("x", "t", Source("s"), Links(), mode, body = ArticleBody(zh = html))
        // A top-level p stays whole, and the div splits around its img. The relative src is
        // resolved against the base, while the data: image and the blank p are dropped. Loose text
        // becomes its own block, numbered body-0 upward.
        val html = "<p>one</p> <div>two<img src=\"/a.png\">three</div><img src=\"data:x\"><p> </p>loose"
        assertEquals(
            listOf(
                ReadingBlock("body-0", "<p>one</p>"),
                ReadingBlock("body-1", "two"),
                ReadingBlock("body-2", imageURL = "https://h.example/a.png"),
                ReadingBlock("body-3", "three"),
                ReadingBlock("body-4", "loose"),
            ),
            ReadingDocument(detail(html), "https://h.example").blocks.map { it.copy(html = it.html?.trim()) },
        )
        assertEquals(emptyList<ReadingBlock>(), ReadingDocument(detail(html, "summary-only"), "https://h.example").blocks)
    }

    @Test
    fun libraryRules() {
        val marked = Library().toggleBookmark("a").toggleBookmark("b")
        // A new bookmark goes to the front, and toggling again removes it.
        assertEquals(listOf("b", "a"), marked.bookmarks)
        assertEquals(listOf("a"), marked.toggleBookmark("b").bookmarks)
        assertEquals(emptyMap<String, Checkpoint>(), Library().savePosition("a", "f", "body-1").positions)
        val read = Library().markRead("a").markRead("b").markRead("a").savePosition("a", "f", "body-1")
        // Reading a again moves it back to the front instead of adding a second entry.
        assertEquals(listOf("a", "b"), read.readIDs)
        assertEquals(Checkpoint("f", "body-1"), read.positions["a"])
        assertEquals(Library(readIDs = listOf("b")), read.markUnread("a"))
        // The 5000th read drops the oldest, and its position with it.
        val full = Library(readIDs = (1..5000).map { "r$it" }, positions = mapOf("r5000" to Checkpoint("f", "body-0")))
        val capped = full.markRead("new")
        assertEquals(listOf("new", "r1"), capped.readIDs.take(2))
        assertEquals(5000 to emptyMap<String, Checkpoint>(), capped.readIDs.size to capped.positions)
    }

    @Test
    fun userMessageNarrowestFirst() {
        // SerializationException is an IllegalArgumentException, and SocketTimeoutException is an
        // IOException, so the narrower type must be matched first.
        assertEquals("网站返回的数据暂时无法识别，请稍后重试。", userMessage(SerializationException("x")))
        assertEquals("网站响应超时，请稍后重试。", userMessage(SocketTimeoutException()))
        assertEquals("网络连接失败，请检查网络后重试。", userMessage(IOException()))
        assertEquals("请求条件不正确，请调整后重试。", userMessage(IllegalArgumentException()))
        assertEquals("暂时无法读取，请稍后重试。", userMessage(IllegalStateException()))
    }

    @Test
    fun issueKeyPerKind() {
        val issue = Issue(date = "d", week = "w", month = "m")
        assertEquals(listOf("d", "w", "m"), ReportKind.entries.map(issue::key))
        assertThrows(IllegalArgumentException::class.java) { Issue(date = "d").key(ReportKind.WEEKLY) }
    }

    @Test
    fun publicGetNeedsSchemaVersion() = runBlocking {
        // Site sends the topic directory without schemaVersion, which publicGet refuses, while
        // story answers carry it.
        assertEquals("接口版本暂不支持。", failure { api.publicGet<TopicDirectory>("api/site/topics") })
        assertEquals("券商年度策略", api.publicGet<StoryPayload>("api/v1/stories/s2").story.title)
    }

    @Test
    fun chartSeriesReader() {
        fun read(series: String) = ChartWire(ChartMeta("m", "line"), wireJson.parseToJsonElement(series)).payload()
        val lines = read("""{"dates": ["d1", "d2", "d3"], "seriesData": {"a": [1, null, 3], "b": [4, 5, 6]}}""")
        // A null in any series drops that date from every line, so d2 goes from both a and b.
        assertEquals(listOf("d1", "d3") to mapOf("a" to listOf(1.0, 3.0), "b" to listOf(4.0, 6.0)), lines.dates to lines.lines)
        val points = read("""[{"date": "d1", "value": 2}]""")
        assertEquals(listOf("d1") to mapOf("m" to listOf(2.0)), points.dates to points.lines)
        assertEquals(emptyList<String>(), read("""{"dates": [], "seriesData": {}}""").dates)
    }
}
