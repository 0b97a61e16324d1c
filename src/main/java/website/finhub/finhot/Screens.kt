/*
 * Builds every screen of the app from one FinHOTModel: FinHOTApp shows the top of model.stack when
 * there is one, and otherwise the chosen tab inside Frame with a bottom bar. Screens read model
 * state while composing and call model methods on taps, so a change to that state recomposes them.
 * Screens that fetch data go through Remote or RemoteList, which hold a state per key, reload on
 * each return to the foreground once a load has ended, and show a spinner, the content or an
 * ErrorLine. Rows such as ArticleCard, CitationRow and SavedRow are shared by the feed, report and
 * saved lists.
 */
package website.finhub.finhot

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.fromHtml
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CancellationException
import website.finhub.finhot.ScreenSlots.allCategoriesText
import website.finhub.finhot.ScreenSlots.backIcon
import website.finhub.finhot.ScreenSlots.clearSearchIcon
import website.finhub.finhot.ScreenSlots.fontSizeButton
import website.finhub.finhot.ScreenSlots.loadMoreButton
import website.finhub.finhot.ScreenSlots.moreVertIcon
import website.finhub.finhot.ScreenSlots.newsBackgroundItem
import website.finhub.finhot.ScreenSlots.nextPageButton
import website.finhub.finhot.ScreenSlots.noDataItem
import website.finhub.finhot.ScreenSlots.noHotEventsItem
import website.finhub.finhot.ScreenSlots.prevPageButton
import website.finhub.finhot.ScreenSlots.quickNewsTitle
import website.finhub.finhot.ScreenSlots.retryButton
import website.finhub.finhot.ScreenSlots.shareIcon
import website.finhub.finhot.ScreenSlots.shareText
import website.finhub.finhot.ScreenSlots.topicsIcon
import website.finhub.finhot.ScreenSlots.viewAllLoadedButton

/** Reading text: body and titles a little larger and looser than Material3's defaults. */
val readingTypography = Typography().run {
    // copy changes only these three styles; every other style, and every other field of these
    // three, keeps the Material3 value, so bodyLarge becomes 17sp on 28sp lines.
    copy(
        bodyLarge = bodyLarge.copy(fontSize = 17.sp, lineHeight = 28.sp),
        bodyMedium = bodyMedium.copy(lineHeight = 24.sp),
        titleLarge = titleLarge.copy(lineHeight = 32.sp),
    )
}

/**
 * Order matters: FinHOTApp and its when pick tabs by index, so index 0 is the feed and any index
 * past 3 falls to MeTab; each pair is the bar label and its drawable.
 */
private val tabs = listOf(
    "资讯" to R.drawable.ic_news,
    "热点" to R.drawable.ic_heat,
    "报告" to R.drawable.ic_report,
    "图表" to R.drawable.ic_timeline,
    "我的" to R.drawable.ic_profile,
)

/** The app shell: the top of model.stack, else the chosen tab under the bottom bar. */
@Composable
fun FinHOTApp(model: FinHOTModel) {
    // Runs on every ON_START, the first one included, even while a stacked screen is showing.
    OnStart { model.onForeground() }
    // Back is taken only while a screen is stacked; at tab level it is left to other handlers.
    BackHandler(model.stack.isNotEmpty()) { model.back() }
    // lastOrNull gives null for an empty stack, and that null is what chooses the tab shell.
    val screen = model.stack.lastOrNull()
    if (screen != null) {
        // A new key per depth, so a screen opened again starts with fresh state.
        key(model.stack.size, screen) { ScreenContent(model, screen) }
        // The early return keeps the tab frame below from composing under a stacked screen.
        return
    }
    // The topics button shows only on tab 0; on other tabs the lambda composes nothing and the
    // actions slot stays empty.
    val topics: @Composable RowScope.() -> Unit = {
        if (model.tab == 0) TextButton(onClick = { model.open(Screen.Topics) }) { topicsIcon(); Text("主题") }
    }
    // Tab frames pass back = false since there is nothing to pop; the title is the label paired
    // with the current tab index.
    Frame(model, tabs[model.tab].first, back = false, actions = topics, bottomBar = {
        NavigationBar {
            // Setting model.tab is all a tab switch does; the when below reads it on the next
            // recomposition.
            tabs.forEachIndexed { index, (label, icon) ->
                NavigationBarItem(
                    selected = model.tab == index,
                    onClick = { model.tab = index },
                    icon = { Icon(painterResource(icon), null, Modifier.size(24.dp)) },
                    label = { Text(label) },
                )
            }
        }
    }) {
        when (model.tab) {
            0 -> FeedTab(model)
            1 -> HotTab(model)
            2 -> ReportsTab(model)
            3 -> ChartsTab(model)
            else -> MeTab(model)
        }
    }
}

@Composable
private fun ScreenContent(vm: FinHOTModel, screen: Screen) {
    when (screen) {
        is Screen.ArticlePage -> ArticleScreen(vm, screen.id)
        is Screen.IssuePage -> IssueScreen(vm, screen.kind, screen.key)
        is Screen.StoryPage -> StoryScreen(vm, screen.id)
        Screen.Topics -> TopicsScreen(vm)
        is Screen.TopicPage -> TopicScreen(vm, screen.slug, screen.name)
        is Screen.Chart -> ChartScreen(vm, screen.page)
        Screen.Bookmarks -> SavedScreen(vm, history = false)
        Screen.History -> SavedScreen(vm, history = true)
        is Screen.Policy -> PolicyScreen(vm, screen.file, screen.title)
    }
}

@Composable
private fun FeedTab(vm: FinHOTModel) {
    // Fetches only when no page has loaded and nothing is loading or failed, so coming back to a
    // tab that has data, or one showing an error, does not fetch again.
    LaunchedEffect(Unit) { if (vm.feed.pages == 0 && !vm.loading && vm.error == null) vm.refresh() }
    // The field's text is local and survives configuration changes; the model's query changes only
    // on the search key or on clear, not on each keystroke.
    var text by rememberSaveable { mutableStateOf(vm.query.search) }
    OutlinedTextField(
        text,
        { text = it },
        Modifier.fillMaxWidth(),
        singleLine = true,
        placeholder = { Text("搜索资讯") },
        trailingIcon = {
            if (text.isNotEmpty()) IconButton(onClick = { text = ""; vm.updateQuery(vm.query.copy(search = "")) }, content = clearSearchIcon)
        },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions { vm.updateQuery(vm.query.copy(search = text)) },
    )
    Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
        // Each chip writes its wire value, selected or all, into the query; a chip is checked when
        // its value equals query.mode.
        listOf("精选" to "selected", "全部" to "all").forEach { (label, mode) ->
            FilterChip(vm.query.mode == mode, { vm.updateQuery(vm.query.copy(mode = mode)) }, { Text(label) })
        }
        // Plain remember, so a configuration change closes the menu.
        var open by remember { mutableStateOf(false) }
        Box {
            // Shows the chosen category's label, or the fallback when no category has
            // query.category as its key, as with the empty key.
            TextButton({ open = true }) { Text(vm.categories.find { it.key == vm.query.category }?.label ?: "分类") }
            DropdownMenu(open, { open = false }) {
                DropdownMenuItem(allCategoriesText, { open = false; vm.updateQuery(vm.query.copy(category = "")) })
                vm.categories.forEach {
                    DropdownMenuItem({ Text(it.label) }, { open = false; vm.updateQuery(vm.query.copy(category = it.key)) })
                }
            }
        }
        // Unread filtering is a model flag and is not part of the query sent through updateQuery.
        FilterChip(vm.unreadOnly, { vm.unreadOnly = !vm.unreadOnly }, { Text("只看未读") })
    }
    val items = vm.visibleItems
    // rememberUpdatedState lets the long-running effect below read the newest id list instead of
    // the one from its first run.
    val ids by rememberUpdatedState(items.map { it.id })
    val list = rememberLazyListState()
    // Scrolls back to the model's anchor first, then reports where the list stands.
    LaunchedEffect(vm.restoreVersion) {
        // Scrolls to the item one past the anchor's index, so an anchor at index 4 puts index 5 at
        // the top with feedOffset; an anchor no longer listed gives indexOf -1, which the +1 turns
        // into 0.
        list.scrollToItem(vm.feedAnchor?.let { ids.indexOf(it) + 1 } ?: 0, vm.feedOffset)
        // collect never returns, so this run lasts until restoreVersion changes or the tab leaves
        // composition; each new run scrolls first and then reports again.
        snapshotFlow { list.firstVisibleItemIndex to list.firstVisibleItemScrollOffset }
            .collect { (index, offset) -> vm.rememberFeed(index, offset, ids) }
    }
    LazyColumn(Modifier.fillMaxSize(), list) {
        // Keys by id, so cards keep their place and state as items are appended or filtered out.
        items(items, key = { it.id }) { ArticleCard(vm, it) }
        // A single footer item after the cards holds the error, the spinner or load more, and the
        // way out of an empty unread view.
        item {
            vm.error?.let { ErrorLine(it, vm::retryFeed) }
            // The spinner takes the place of load more, so more cannot be tapped again while a
            // load runs.
            if (vm.loading) Spinner() else if (vm.feed.hasMore) TextButton(vm::more, content = loadMoreButton)
            // Only when the unread filter hides every loaded article, so turning it off is sure to
            // show something.
            if (vm.unreadOnly && items.isEmpty() && vm.feed.items.isNotEmpty()) {
                TextButton({ vm.unreadOnly = false }, content = viewAllLoadedButton)
            }
        }
    }
}

/**
 * Fetched once under the fixed key hot; an empty list adds only the placeholder, since items then
 * adds nothing.
 */
@Composable
private fun HotTab(vm: FinHOTModel) = RemoteList("hot", { vm.api.publicGet<CollectionPayload<HotTopic>>("api/v1/hot").items }) { topics ->
    if (topics.isEmpty()) item(content = noHotEventsItem)
    items(topics) {
        // clickable comes before padding, so the tap area takes in the vertical padding.
        Row(Modifier.fillMaxWidth().clickable { vm.open(Screen.StoryPage(it.id)) }.padding(vertical = 12.dp), Arrangement.spacedBy(12.dp)) {
            Text("${it.rank}", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleLarge)
            Column {
                Text(it.title, style = MaterialTheme.typography.titleMedium)
                Text("${it.sourceCount} 个来源", style = MaterialTheme.typography.labelMedium)
            }
        }
        HorizontalDivider()
    }
}

@Composable
private fun ReportsTab(vm: FinHOTModel) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // One chip per ReportKind entry; choosing one sets vm.reportKind, which changes the key
        // below.
        ReportKind.entries.forEach { FilterChip(vm.reportKind == it, { vm.reportKind = it }, { Text(it.label) }) }
    }
    val kind = vm.reportKind
    // The kind is itself the Remote key, so switching kinds starts a new state and load; its
    // collection supplies the path segment.
    RemoteList(kind, { vm.api.publicGet<CollectionPayload<Issue>>("api/v1/${kind.collection}").items }) { issues ->
        items(issues.size, contentType = ReportsItemContentType(ReportsNullKey, issues)) { with(ReportsItem(issues, vm, kind)) { invoke(it) } }
    }
}

@Composable
private fun IssueScreen(vm: FinHOTModel, kind: ReportKind, key: String) = Frame(vm, "${kind.label} $key") {
    // Lead, headline and overview share the first item, each shown only when present.
    RemoteList(key, { vm.api.publicGet<ReportPayload>("api/v1/${kind.path}/$key").report }) { report ->
        item {
            report.lead?.let {
                Text(it.title, style = MaterialTheme.typography.headlineSmall)
                Text(it.leadParagraph, style = MaterialTheme.typography.bodyLarge)
            }
            report.headline?.let { Text(it, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium) }
            report.overview?.let { Text(it) }
        }
        // Each section adds a header item and then its citations, so sections appear in payload
        // order.
        report.sections.forEach { section ->
            item {
                Text(section.label, Modifier.padding(top = 16.dp), style = MaterialTheme.typography.titleLarge)
                section.summary?.let { Text(it) }
            }
            val citations = section.items
            items(citations.size, contentType = IssueScreenItemContentType(ReportsNullKey, citations)) { with(IssueScreenItem(citations, vm)) { invoke(it) } }
        }
        // The heading is added only when there are flashes, and these then render as CitationRows.
        if (report.flashes.isNotEmpty()) item(content = quickNewsTitle)
        items(report.flashes) { CitationRow(vm, it) }
    }
}

@Composable
private fun StoryScreen(vm: FinHOTModel, id: String) = Frame(vm, "事件") {
    // Keyed by story id; the header item shows the digest and latest line only when present, then
    // one row per report.
    RemoteList(id, { vm.api.publicGet<StoryPayload>("api/v1/stories/$id").story }) { story ->
        item {
            Text(story.title, style = MaterialTheme.typography.headlineSmall)
            Text("${story.sourceCount} 个来源 · ${story.reportCount} 篇报道", style = MaterialTheme.typography.labelMedium)
            story.digest?.let { Text(it, style = MaterialTheme.typography.bodyLarge) }
            story.latest?.let { Text("最新：$it", color = MaterialTheme.colorScheme.primary) }
        }
        val reports = story.reports
        items(reports.size, contentType = StoryScreenContentType(StoryScreenNoKey, reports)) { with(StoryScreenItem(reports, vm)) { invoke(it) } }
    }
}

@Composable
private fun TopicsScreen(vm: FinHOTModel) = Frame(vm, "主题") {
    // The directory comes from siteGet, not publicGet, and each row opens its topic through
    // TopicsScreenOpenTopic.
    RemoteList("topics", { vm.api.siteGet<TopicDirectory>("topics").topics }) { topics ->
        items(topics.size, contentType = TopicsScreenContentType(TopicsScreenNoKey, topics)) {
            val topic = topics[it]
            Column(Modifier.fillMaxWidth().clickable(onClick = TopicsScreenOpenTopic(vm, topic)).padding(vertical = 12.dp)) {
                Text(topic.name, style = MaterialTheme.typography.titleMedium)
                Text(topic.definition)
                Text("${topic.total} 篇", style = MaterialTheme.typography.labelMedium)
            }
            HorizontalDivider()
        }
    }
}

@Composable
private fun TopicScreen(vm: FinHOTModel, slug: String, name: String) = Frame(vm, name) {
    // The page starts at 1 and is lost on a configuration change; since slug and page form the
    // Remote key, each page turn drops the old page and shows a spinner until the new one loads.
    var page by remember { mutableIntStateOf(1) }
    Remote(slug to page, { vm.api.siteGet<TopicPage>("topics/$slug", mapOf("page" to "$page")) }) { result ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Buttons follow the loaded result's page, not the local one: on page 1 of 3, previous
            // is off and next is on.
            TextButton({ page-- }, enabled = result.page > 1, content = prevPageButton)
            Text("${result.page} / ${result.pageCount}")
            TextButton({ page++ }, enabled = result.page < result.pageCount, content = nextPageButton)
        }
        val articles = result.items
        // A LazyColumn of its own, since the pager row sits above the list and outside it.
        LazyColumn(Modifier.fillMaxSize()) {
            items(articles.size, contentType = TopicScreenContentType(TopicScreenNoKey, articles)) { with(TopicScreenItem(articles, vm)) { invoke(it) } }
        }
    }
}

@Composable
private fun ChartsTab(vm: FinHOTModel) = LazyColumn(Modifier.fillMaxSize()) {
    item(content = newsBackgroundItem)
    // groupBy keeps the order in which groups first appear, and page order within each group, so
    // headings follow the first page of each group.
    vm.charts.groupBy { it.group }.forEach { (group, pages) ->
        item { Text(group, Modifier.padding(top = 16.dp), MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleMedium) }
        items(pages) {
            Card({ vm.open(Screen.Chart(it)) }, Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                Column(Modifier.padding(12.dp)) {
                    Text(it.cardTitle, style = MaterialTheme.typography.titleMedium)
                    Text(it.cardBlurb)
                }
            }
        }
    }
}

/**
 * Colors cycle by line index, so a fifth line reuses the first color.
 */
private val lineColors = listOf(Color(0xFF176B75), Color(0xFFE07800), Color(0xFF7A3CB4), Color(0xFFC62828))

@Composable
private fun ChartScreen(vm: FinHOTModel, page: ChartPage) = Frame(vm, page.cardTitle) {
    RemoteList(page.slug, { vm.api.siteGet<ChartWire>("charts/${page.slug}").payload() }) { chart ->
        item { Text(chart.meta.name, style = MaterialTheme.typography.headlineSmall) }
        // The map's value order sets drawing order and color; the legend walks the entries in the
        // same order, so names match colors.
        val lines = chart.lines.values.toList()
        // all is also true for an empty list, so a chart with no lines shows the no-data item and
        // never reaches min on an empty list.
        if (lines.all { it.isEmpty() }) item(content = noDataItem) else item {
            val values = lines.flatten()
            val low = values.min()
            // When every value is equal the span is 0 and is replaced by 1, which keeps the
            // division finite and puts every point on the bottom edge.
            val span = (values.max() - low).takeIf { it > 0 } ?: 1.0
            Canvas(Modifier.fillMaxWidth().height(200.dp).padding(vertical = 8.dp)) {
                lines.forEachIndexed { index, line ->
                    val path = Path()
                    line.forEachIndexed { x, value ->
                        val left = size.width * x / maxOf(1, line.size - 1)
                        // Inverts y, so a value equal to low sits on the bottom edge and low +
                        // span on the top edge.
                        val top = size.height * (1 - (value - low) / span).toFloat()
                        if (x == 0) path.moveTo(left, top) else path.lineTo(left, top)
                    }
                    drawPath(path, lineColors[index % lineColors.size], style = Stroke(2.dp.toPx()))
                }
            }
            // Each legend line shows the series name and its last value, in that series' color.
            chart.lines.entries.forEachIndexed { index, (name, line) -> Text("● $name ${line.last()}", color = lineColors[index % lineColors.size]) }
            // Date range from the first and last date strings, shown as they come.
            Text("${chart.dates.first()} — ${chart.dates.last()}", style = MaterialTheme.typography.labelMedium)
        }
        item {
            chart.meta.source?.let { Text("来源：$it") }
            // The update time goes through displayDate, so an unparseable value shows as it is.
            chart.meta.updatedAt?.let { Text("更新于 ${it.displayDate()}") }
            Text(page.chartNote, Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
private fun MeTab(vm: FinHOTModel) {
    // Each entry is icon, label and screen; the policy entry has no icon, so its row starts with
    // the label.
    listOf(
        Triple(R.drawable.ic_bookmark, "我的收藏", Screen.Bookmarks),
        Triple(R.drawable.ic_history, "阅读历史", Screen.History),
        Triple(null, "隐私政策", Screen.Policy("privacy.html", "隐私政策")),
    ).forEach { (icon, label, screen) ->
        Row(Modifier.fillMaxWidth().clickable { vm.open(screen) }.padding(vertical = 16.dp), Arrangement.spacedBy(12.dp), Alignment.CenterVertically) {
            // Color.Unspecified draws the drawable in its own colors, with no tint.
            icon?.let { Icon(painterResource(it), null, Modifier.size(22.dp), Color.Unspecified) }
            Text(label, Modifier.weight(1f))
            Icon(painterResource(R.drawable.ic_next), null, Modifier.size(16.dp), Color.Unspecified)
        }
        HorizontalDivider()
    }
    Text("版本 ${BuildConfig.VERSION_NAME}", Modifier.padding(vertical = 16.dp), style = MaterialTheme.typography.labelMedium)
}

@Composable
private fun SavedScreen(vm: FinHOTModel, history: Boolean) = Frame(vm, if (history) "阅读历史" else "我的收藏") {
    // History shows the read ids and otherwise the bookmarks, both in the order vm.library holds
    // them.
    val ids = if (history) vm.library.readIDs else vm.library.bookmarks
    LazyColumn(Modifier.fillMaxSize()) {
        items(ids.size, contentType = SavedScreenContentType(SavedScreenNoKey, ids)) { with(SavedScreenItem(ids, vm, history)) { invoke(it) } }
    }
}

@Composable
private fun PolicyScreen(vm: FinHOTModel, file: String, title: String) = Frame(vm, title) {
    val assets = LocalContext.current.assets
    // The asset is read synchronously while composing, once per file name, and read again only
    // when file changes.
    val html = remember(file) { assets.open(file).bufferedReader().use { it.readText() } }
    // The policy text follows the same library text size as articles.
    Column(Modifier.verticalScroll(rememberScrollState())) { NativeHtml(html, vm.library.textSize) }
}

/**
 * The font button steps through these: 18 goes to 20, 22 wraps to 16, and a size missing from the
 * list gives indexOf -1 and so 16.
 */
private val textSizes = listOf(16, 18, 20, 22)

@Composable
private fun ArticleScreen(vm: FinHOTModel, id: String) {
    // Stays null until the load below succeeds; until then the overflow menu is not shown.
    var item by remember { mutableStateOf<ArticleDetail?>(null) }
    var menu by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // Read on every recomposition, so the icon and label flip as soon as the bookmark set changes.
    val saved = id in vm.library.bookmarks
    Frame(vm, "", actions = {
        TextButton({ vm.bookmark(id) }) {
            Icon(painterResource(if (saved) R.drawable.ic_bookmark_filled else R.drawable.ic_bookmark), null, Modifier.size(20.dp), Color.Unspecified)
            Text(if (saved) "已收藏" else "收藏")
        }
        TextButton({ vm.textSize(textSizes[(textSizes.indexOf(vm.library.textSize) + 1) % textSizes.size]) }, content = fontSizeButton)
        item?.let { loaded ->
            Box {
                IconButton({ menu = true }, content = moreVertIcon)
                DropdownMenu(menu, { menu = false }) {
                    DropdownMenuItem(shareText, {
                        menu = false
                        // Shares the title and original link on two lines, through a chooser with
                        // no title.
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "${loaded.title}\n${loaded.links.original}")
                        context.startActivity(Intent.createChooser(send, null))
                    }, leadingIcon = shareIcon)
                    DropdownMenuItem({ Text("打开原文") }, { menu = false; uriHandler.openUri(loaded.links.original) })
                }
            }
        }
    }) {
        // Marking read and storing item both happen inside load, after the fetch succeeds, so a
        // failed load does neither; a foreground reload marks it read again.
        Remote(id, { vm.api.publicGet<ArticleDetail>("api/v1/items/$id").also { vm.markRead(it.id); item = it } }) { Reader(vm, it) }
    }
}

/** The article: its head, the body's blocks, related stories; opens at the saved block. */
@Composable
private fun Reader(vm: FinHOTModel, item: ArticleDetail) {
    // The document is rebuilt only for a new item, using the api base.
    val document = remember(item) { ReadingDocument(item, vm.api.base) }
    // Keys line up with list indices: index 0 is the head and block n sits at index n + 1, so
    // saved block ids and scroll positions convert both ways.
    val keys = remember(document) { listOf("head") + document.blocks.map { it.id } }
    // A saved position counts only if its fingerprint matches this document, so a changed article
    // opens at the top.
    val saved = vm.library.positions[item.id]?.takeIf { it.fingerprint == document.fingerprint }
    // Starts at the saved block's index; an id that is gone gives -1, clamped to 0. The initial
    // index counts only when this state is first created.
    val list = rememberLazyListState(saved?.let { keys.indexOf(it.blockID).coerceAtLeast(0) } ?: 0)
    // Sends each change of the first visible index to the collector, which is given the keys, item
    // and document to place it.
    LaunchedEffect(keys) { snapshotFlow { list.firstVisibleItemIndex }.collect(ReaderPositionCollector(keys, vm, item, document)) }
    val uriHandler = LocalUriHandler.current
    LazyColumn(Modifier.fillMaxSize(), list) {
        item {
            Text(item.title, style = MaterialTheme.typography.titleLarge)
            Text(listOfNotNull(item.source.name, item.publishedAt?.displayDate()).joinToString(" · "), style = MaterialTheme.typography.labelMedium)
            item.summary?.let { Text(it, Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodyLarge) }
            item.reason?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            // Articles that come only as a summary offer the original link here.
            if (item.readingMode == "summary-only") TextButton({ uriHandler.openUri(item.links.original) }) { Text("打开原文") }
        }
        val blocks = document.blocks
        items(blocks.size, contentType = ReaderItemContentType(ReaderNullKey, blocks)) { with(ReaderItem(blocks, vm)) { invoke(it) } }
        // The heading is added only when related stories exist; each one opens by its public id.
        if (item.relatedStories.isNotEmpty()) item { Text("相关事件", style = MaterialTheme.typography.titleMedium) }
        items(item.relatedStories) { TextButton({ vm.open(Screen.StoryPage(it.publicId)) }) { Text(it.title) } }
    }
}

/** A screen's frame: top bar with the title, back (on stacked screens) and actions. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Frame(
    vm: FinHOTModel,
    title: String,
    back: Boolean = true,
    actions: @Composable RowScope.() -> Unit = {},
    bottomBar: @Composable () -> Unit = {},
    content: @Composable () -> Unit,
) {
    // Scaffold padding keeps content clear of both bars, and every screen gets the same 16dp side
    // margin.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                navigationIcon = { if (back) IconButton(onClick = vm::back, content = backIcon) },
                actions = actions,
            )
        },
        bottomBar = bottomBar,
    ) { padding -> Column(Modifier.padding(padding).padding(horizontal = 16.dp)) { content() } }
}

/** Runs [action] on each ON_START of the lifecycle; the observer goes with the composition. */
@Composable
private fun OnStart(action: () -> Unit) {
    // Keyed on the lifecycle, so a new owner removes the old observer and registers again.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Lets the observer, registered once, call the newest action without registering again.
    val current by rememberUpdatedState(action)
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_START) current() }
        lifecycle.addObserver(observer)
        RemoteDisposable(lifecycle, observer)
    }
}

/**
 * Loads once per key: a spinner, then the content, or the failure's message with 重试. A reload on
 * return to the foreground that fails keeps the value and adds the error.
 */
@Composable
internal fun <T : Any> Remote(key: Any, load: suspend () -> T, content: @Composable (T) -> Unit) {
    // State and attempt are remembered per key, so a new key starts empty and shows a spinner.
    var state by remember(key) { mutableStateOf(RemoteState<T>()) }
    var attempt by remember(key) { mutableIntStateOf(0) }
    // Foreground reloads happen only after a result or error; while the first load is still
    // running nothing extra starts.
    OnStart { if (state.value != null || state.error != null) attempt++ }
    // Each increase of attempt cancels a running load and starts it again.
    LaunchedEffect(key, attempt) {
        state = try {
            RemoteState(load())
        } catch (error: CancellationException) {
            // Rethrown, so a key change or leaving composition ends the load without showing an
            // error.
            throw error
        } catch (error: Exception) {
            // Keeps the last value and adds the message, so content stays visible under the error.
            RemoteState(state.value, userMessage(error))
        }
    }
    // Retry clears the error first, so with no value the spinner shows while the load runs again.
    state.error?.let { ErrorLine(it) { state = state.copy(error = null); attempt++ } }
    val value = state.value
    // A value shows even under an error; with neither, the spinner shows.
    if (value != null) content(value) else if (state.error == null) Spinner()
}

/** [Remote] whose content is a list. */
@Composable
private fun <T : Any> RemoteList(key: Any, load: suspend () -> T, content: LazyListScope.(T) -> Unit) =
    Remote(key, load) { LazyColumn(Modifier.fillMaxSize()) { content(it) } }

@Composable
private fun ErrorLine(message: String, retry: () -> Unit) {
    // The message uses the theme's error color and the button calls retry, so each caller decides
    // what retrying does.
    Text(message, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(vertical = 8.dp))
    Button(onClick = retry, content = retryButton)
}

@Composable
private fun Spinner() = CircularProgressIndicator(Modifier.padding(16.dp))

/** One block of HTML drawn as styled text at [textSize] sp. */
@Composable
fun NativeHtml(html: String, textSize: Int) {
    // fromHtml turns the markup into styled text, so tags become spans and not visible characters.
    val text = AnnotatedString.fromHtml(html)
    // Cuts trailing whitespace by taking the prefix up to trimEnd's length, which keeps the spans;
    // line height is 1.6 times the size, so 18 gives 28.8sp.
    Text(
        text.subSequence(0, text.trimEnd().length),
        fontSize = textSize.sp,
        lineHeight = (textSize * 1.6f).sp,
        modifier = Modifier.padding(vertical = 6.dp),
    )
}

/** An ISO-8601 time shown short in the device's zone; text that is no such time stays as it is. */
fun String.displayDate(): String = runCatching {
    // Converts the offset time to the device zone and formats it as month-day hour:minute; any
    // failure falls back to the input.
    OffsetDateTime.parse(this).atZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("MM-dd HH:mm"))
}.getOrDefault(this)

/** A feed card: title (dimmed once read), source · date and summary; a tap opens the article. */
@Composable
fun ArticleCard(vm: FinHOTModel, article: Article) {
    // Read state comes from library.readIDs, so a card dims as soon as its id is marked read.
    val read = article.id in vm.library.readIDs
    Column(Modifier.fillMaxWidth().clickable { vm.open(Screen.ArticlePage(article.id)) }.padding(vertical = 12.dp)) {
        Text(
            article.title,
            style = MaterialTheme.typography.titleMedium,
            color = if (read) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
        )
        // Falls back to the discovery time when there is no publish time; with neither, only the
        // source name shows.
        val date = (article.publishedAt ?: article.discoveredAt)?.displayDate()
        Text(listOfNotNull(article.source.name, date).joinToString(" · "), style = MaterialTheme.typography.labelMedium)
        // The summary is limited to three lines and ends in an ellipsis.
        article.summary?.let { Text(it, style = MaterialTheme.typography.bodyMedium, maxLines = 3, overflow = TextOverflow.Ellipsis) }
    }
    HorizontalDivider()
}

/** A report citation; a tap opens its story, or else its original link in the browser. */
@Composable
fun CitationRow(vm: FinHOTModel, citation: Citation) {
    val uriHandler = LocalUriHandler.current
    Column(
        Modifier.fillMaxWidth().clickable {
            // A story link takes precedence; the original link opens only when story is null.
            citation.links.story?.let { vm.open(Screen.StoryPage(it)) } ?: uriHandler.openUri(citation.links.original)
        }.padding(vertical = 8.dp),
    ) {
        Text(citation.title, style = MaterialTheme.typography.titleSmall)
        Text(citation.source.name, style = MaterialTheme.typography.labelMedium)
        citation.summary?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
    }
}

/** A saved article's title, loaded by its id; a tap opens the article. */
@Composable
fun SavedRow(vm: FinHOTModel, id: String) {
    // The tap area wraps the Remote, so the row opens the article even while its title loads or
    // has failed.
    Column(Modifier.fillMaxWidth().clickable { vm.open(Screen.ArticlePage(id)) }.padding(top = 12.dp)) {
        // Each row runs its own Remote keyed by id, with its own spinner or error, and reloads on
        // return to the foreground.
        Remote(id, { vm.api.publicGet<ArticleDetail>("api/v1/items/$id") }) {
            Text(it.title, style = MaterialTheme.typography.titleMedium)
        }
    }
}
