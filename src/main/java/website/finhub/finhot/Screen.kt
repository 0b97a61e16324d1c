/*
 * Lists every destination the app can navigate to; because the interface is sealed, a when over
 * Screen must handle each case, and each data class carries the values its page needs.
 */
package website.finhub.finhot

sealed interface Screen {
    data object History    : Screen
    data object Bookmarks  : Screen
    data object Topics     : Screen
    data class  Policy(val file: String, val title: String) : Screen
    data class  TopicPage(val slug: String, val name: String)  : Screen
    data class  StoryPage(val id: String)                      : Screen
    data class  IssuePage(val kind: ReportKind, val key: String) : Screen
    data class  ArticlePage(val id: String)                    : Screen
    data class  Chart(val page: ChartPage) : Screen
}
