/*
 * Three report periods, each carrying a display label, a collection name and a path segment.
 */
package website.finhub.finhot

enum class ReportKind(val label: String, val collection: String, val path: String) {
    DAILY("日报", "dailies", "daily"),
    WEEKLY("周报", "weeklies", "weekly"),
    MONTHLY("月报", "monthlies", "monthly")
}
