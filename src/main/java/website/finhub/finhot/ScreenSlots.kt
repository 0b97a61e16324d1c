/*
 * Ready-made slot contents for the screens: icons, button labels and fixed list items, each a
 * lambda whose receiver decides where it fits. A plain lambda fills icon, text or leadingIcon
 * slots, a RowScope one fills a button's content, and a LazyItemScope one is passed to a lazy
 * list's item. The screens import these members by name and hand them over as they are. Members
 * that read MaterialTheme need a theme above them when they compose.
 */
package website.finhub.finhot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * Composable lambdas that capture nothing, held once so they aren't
 * reallocated on every recomposition.
 *
 * Naming convention: descriptive names match the slot they fill
 * (e.g. [backIcon] is the navigation back-button icon).
 */
internal object ScreenSlots {
    /**
     * The auto-mirrored arrow flips in right-to-left layouts, so back still points toward the
     * leading edge.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
        )
    }

    /**
     * Tint reads MaterialTheme at composition, so the icon follows whichever light or dark primary
     * is active.
     */
    val topicsIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_topics),
            contentDescription = "主题",
            modifier = Modifier.size(21.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    /**
     * The RowScope receiver makes this fit a button content slot; the other RowScope lambdas here
     * fill the same kind of slot.
     */
    val fontSizeButton: @Composable RowScope.() -> Unit = {
        Text("字号")
    }

    /**
     * Icon for the reader's overflow menu button; the content description gives screen readers the
     * label that the dots lack.
     */
    val moreVertIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.MoreVert,
            contentDescription = "阅读操作",
        )
    }

    /**
     * Label of the share entry in the reader's menu, paired with shareIcon as its leading icon.
     */
    val shareText: @Composable () -> Unit = {
        Text("分享")
    }

    /**
     * Drawn at 22dp, one step larger than the 21dp topics icon.
     */
    val shareIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_share),
            contentDescription = "分享",
            modifier = Modifier.size(22.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    /**
     * Content for the retry Button in every error line.
     */
    val retryButton: @Composable RowScope.() -> Unit = {
        Text("重试")
    }

    /**
     * Shown as the search field's trailing icon only while the field holds text.
     */
    val clearSearchIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = "清除搜索",
        )
    }

    /**
     * First entry of the category menu, the one that chooses the empty category key.
     */
    val allCategoriesText: @Composable () -> Unit = {
        Text("全部分类")
    }

    /**
     * Composes nothing.
     */
    val emptyLambda: @Composable () -> Unit = {}

    /**
     * Shown when the unread filter has hidden every loaded article.
     */
    val viewAllLoadedButton: @Composable RowScope.() -> Unit = {
        Text("查看全部已加载资讯")
    }

    /**
     * Content for the feed footer's load-more button.
     */
    val loadMoreButton: @Composable RowScope.() -> Unit = {
        Text("加载更多")
    }

    /**
     * The LazyItemScope receiver makes this fit a lazy list item slot, like the other
     * LazyItemScope lambdas below.
     */
    val noHotEventsItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            "暂无热点事件",
        )
    }

    /**
     * Heading placed above a report's flashes, only when there are any.
     */
    val quickNewsTitle: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "快讯",
            style = MaterialTheme.typography.titleLarge,
        )
    }

    /**
     * Two texts in one lazy item at the head of the charts tab.
     */
    val newsBackgroundItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "把新闻放回市场背景",
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            "宽基、回撤与行业历史。实际来源与日期以每张图标注为准；美股和复杂专题后续迁移。",
        )
    }

    /**
     * Item shown in place of the chart when none of its lines has a value.
     */
    val noDataItem: @Composable LazyItemScope.() -> Unit = {
        Text("暂无可用数据，网站尚未同步这组数据。")
    }

    /**
     * Both page buttons feed a topic's pager, which turns them on or off by page.
     */
    val prevPageButton: @Composable RowScope.() -> Unit = {
        Text("上一页")
    }

    val nextPageButton: @Composable RowScope.() -> Unit = {
        Text("下一页")
    }
}
