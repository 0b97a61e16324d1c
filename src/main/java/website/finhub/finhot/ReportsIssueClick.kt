/*
 * Click handler that opens an issue's page, identified by the issue's key for the report kind.
 */
package website.finhub.finhot

class ReportsIssueClick(
    private val vm: FinHOTModel,
    private val kind: ReportKind,
    private val issue: Issue,
) : () -> Unit {
    override fun invoke() {
        vm.open(Screen.IssuePage(kind, issue.key(kind)))
    }
}
