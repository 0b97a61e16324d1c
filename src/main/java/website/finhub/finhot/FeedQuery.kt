package website.finhub.finhot

/** Feed query parameters: mode, category and search text. */
data class FeedQuery(
    val mode: String = "selected",
    val category: String = "",
    val search: String = "",
)
