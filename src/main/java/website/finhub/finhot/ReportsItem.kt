/*
 * Draws one issue row in a report list: a clickable, padded column with the issue's key and a
 * title, then a divider. A tap runs ReportsIssueClick, built from the same model, kind and issue,
 * so the row opens the page for the key it displays.
 */
package website.finhub.finhot

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class ReportsItem(
    private val items: List<Issue>,
    private val vm: FinHOTModel,
    private val kind: ReportKind,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val issue = items[index]
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = ReportsIssueClick(vm, kind, issue))
                    .padding(vertical = 18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // This label is the same key that the click handler passes to the issue page.
            Text(
                issue.key(kind),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
            )
            Spacer(Modifier.height(8.dp))
            // The title falls back from the lead title to the headline, and then to a fixed prefix
            // plus the kind's label when both are null.
            Text(
                issue.leadTitle ?: issue.headline ?: "金融${kind.label}",
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // The divider sits outside the column, so it is neither clickable nor part of the padded
        // area.
        HorizontalDivider()
    }
}
