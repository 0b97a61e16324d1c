/*
 * Drives MainActivity through the Compose test rule against Site, checking each job by the text on
 * screen and by FinHOTModel's state. The order-0 rule resets the static factory and Coil loader
 * and starts Site before the compose rule launches the activity. waitUntil polls for up to ten
 * seconds, and click waits for a text and taps its first match. Tests that change Site.maxAge or
 * busySeconds restore them in finally, because one Site serves the whole JVM.
 */
package website.finhub.finhot

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import coil.Coil
import coil.ImageLoader
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The app's jobs, each run as a person would: MainActivity against the stand-in site. */
@RunWith(SiteRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1000dp")
class AppTest {
    /**
     * Order 0 puts this rule outside the compose rule. It does its work when applied and returns
     * base unchanged, so the resets and Site.start come before the activity launches.
     */
    @get:Rule(order = 0)
    val beforeLaunch = TestRule { base, _ ->
        // Robolectric keeps androidx statics between tests: the factory would hand a later test's
        // FinHOTModel the first test's Application, and so its preferences.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        Site.start()
        // Cleared so that checks on Site.requests, such as the image request in reader, can't be
        // met by an earlier test's traffic.
        Site.requests.clear()
        // Coil's loader is static too: a fresh one without disk cache fetches each image again.
        Coil.setImageLoader(ImageLoader.Builder(ApplicationProvider.getApplicationContext()).diskCache(null).build())
        base
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Looked up in the current activity's ViewModelStore on each use, so it yields the model that
     * activity holds.
     */
    private val vm get() = ViewModelProvider(rule.activity)[FinHOTModel::class.java]

    /**
     * A substring match, so a headline's opening words also find the node with the full title.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Lets the main looper run until [done], for the answers of the server's threads. */
    private fun waitUntil(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // Each pass sleeps 10 ms so the server threads can answer, then idles so results reach the
        // screen. After ten seconds it fails and dumps the request log and the semantics tree.
        while (!done()) {
            check(System.currentTimeMillis() < end) { "no $what; requests: ${Site.requests}; screen: ${rule.onRoot().printToString()}" }
            Thread.sleep(10)
            rule.waitForIdle()
        }
    }

    private fun waitFor(text: String) = waitUntil("'$text'") { shows(text) }

    private fun click(text: String) {
        waitFor(text)
        rule.onAllNodesWithText(text, substring = true).onFirst().performClick()
        rule.waitForIdle()
    }

    private fun back() = rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun start() {
        listOf("资讯", "热点", "报告", "图表", "我的").forEach(::waitFor)
        waitFor("央行下调存款准备金率")
        val view = rule.activity.window.decorView
        // Draws the decor view into a bitmap of its own size and keeps it as target/screen.png to
        // look at after the run.
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        File("target/screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        rule.runOnUiThread { vm.open(Screen.Policy("privacy.html", "隐私政策")) }
        rule.waitForIdle()
        assertEquals(false, shows("热点"))
        back()
        waitFor("热点")
        // open pushed one screen onto vm.stack and back popped it, so the stack is empty again.
        assertEquals(emptyList<Screen>(), vm.stack.toList())
    }

    @Test
    fun feed() {
        waitFor("央行下调存款准备金率")
        assertFalse(shows("某券商发布年度策略报告"))
        click("加载更多")
        waitFor("某券商发布年度策略报告")
        assertTrue(shows("央行下调存款准备金率"))
        // onNode needs exactly one match, so the search field must be the only node that accepts
        // text.
        val search = rule.onNode(hasSetTextAction())
        search.performTextInput("银行")
        search.performImeAction()
        // The search result replaces the list, so the earlier headline disappears.
        waitUntil("the search") { !shows("央行下调存款准备金率") }
        assertTrue(shows("银行股午后走强"))
        search.performTextClearance()
        search.performTextInput("银")
        search.performImeAction()
        // One character is under the two-character minimum. Site never checks q, so this message
        // comes from the app.
        waitFor("请输入 2–200 个字符的搜索词。")
    }

    @Test
    @Config(qualifiers = "w360dp-h320dp")
    fun reader() {
        click("央行下调存款准备金率0.25个百分点")
        waitFor("央行宣布下调存款准备金率")
        rule.onNodeWithContentDescription("报道配图").assertExists()
        waitUntil("the image") { "/img/chart.png 200" in Site.requests }
        assertEquals(listOf("a1"), vm.library.readIDs)
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(2)
        // Scrolling to the third list item must save a checkpoint on a body block, whose IDs have
        // the body-N form that ReadingDocument gives.
        waitUntil("a saved block") { vm.library.positions["a1"]?.blockID?.startsWith("body-") == true }
        click("收藏")
        waitFor("已收藏")
        assertEquals(listOf("a1"), vm.library.bookmarks)
        click("字号")
        assertEquals(20, vm.library.textSize)
        back()
        click("央行下调存款准备金率0.25个百分点")
        waitFor("市场反应")
        // Reopened after back, the article resumes at its saved block: a later heading shows and
        // the title is scrolled away.
        assertFalse(shows("央行下调存款准备金率"))
    }

    @Test
    fun reports() {
        click("报告")
        click("周报")
        click("本周关注降准与分红新规")
        listOf("政策密集出台。", "政策", "分红新规发布。", "监管发布上市公司分红新规", "快讯", "保险资金加大权益配置").forEach(::waitFor)
        click("银行股走强")
        waitFor("3 个来源 · 3 篇报道")
    }

    @Test
    fun hotStoryArticle() {
        click("热点")
        click("降准落地")
        waitFor("3 个来源 · 3 篇报道")
        click("银行股午后走强")
        waitFor("银行板块午后拉升。")
    }

    @Test
    fun topics() {
        click("主题")
        waitFor("央行利率、准备金与流动性操作。")
        waitFor("4 篇")
        click("货币政策")
        waitFor("1 / 2")
        waitFor("人民币汇率小幅波动")
        click("下一页")
        waitFor("2 / 2")
        waitFor("银行股午后走强")
        assertFalse(shows("人民币汇率小幅波动"))
        click("上一页")
        waitFor("人民币汇率小幅波动")
    }

    @Test
    fun charts() {
        click("图表")
        waitFor("把新闻放回市场背景")
        click("沪深300")
        listOf("● 收盘 3988.1", "● 均线 3922.0", "2026-12-11 — 2026-12-15", "来源：中证指数", "收盘点位，未复权。").forEach(::waitFor)
        back()
        click("银行业指数")
        waitFor("暂无可用数据")
    }

    @Test
    fun me() {
        click("债市收益率创年内新低")
        waitFor("打开原文")
        click("收藏")
        waitFor("已收藏")
        // What a restarted app reads from the preferences.
        assertEquals(vm.library, FinHOTModel(rule.activity.application).library)
        back()
        click("我的")
        click("我的收藏")
        waitFor("债市收益率创年内新低")
        click("移除收藏")
        waitUntil("the bookmark gone") { !shows("债市收益率创年内新低") }
        back()
        click("阅读历史")
        waitFor("债市收益率创年内新低")
        click("标为未读")
        waitUntil("the read entry gone") { !shows("债市收益率创年内新低") }
        assertEquals(emptyList<String>(), vm.library.readIDs)
        back()
        click("隐私政策")
        waitFor("只保存在本机")
    }

    @Test
    fun foregroundReloadKeepsValue() {
        // With max-age 0 every cached answer is stale, so resuming below reloads instead of
        // reusing the cache.
        Site.maxAge = 0
        try {
            click("热点")
            waitFor("降准落地")
            Site.busySeconds = 1
            // Going to CREATED and then RESUMED takes the activity to the background and back; the
            // reload this triggers gets a 503.
            rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
            rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
            waitFor("服务繁忙，请稍后重试。")
            assertTrue(shows("降准落地"))
        } finally {
            Site.maxAge = 60
            Site.busySeconds = 0
        }
    }
}
