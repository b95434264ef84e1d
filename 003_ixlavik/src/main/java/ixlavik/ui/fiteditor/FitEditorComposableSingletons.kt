/*
 * Keeps fit-editor composable lambdas that capture nothing as fields of one object, so each is
 * allocated once and callers pass the same instance on every recomposition. One renders a
 * suggestion as its plain text; the other is the grid's column header row, whose right-aligned
 * labels go through the file's private headerCell.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import compose.widgets.GridScope
import compose.widgets.defaultTextItemContent

/**
 * The header row's cell indices must follow the column order of FitEditorColumnWidths; cells 0 and
 * 1, the state icon and name columns, carry no label.
 */
object FitEditorComposableSingletons {

    // Suggestion item content that shows just the item's text
    internal val SuggestedItemText: @Composable RowScope.(Any?, String) -> Unit = { _: Any?, text: String ->
        defaultTextItemContent(text)
    }

    // Header row of the fit editor grid
    internal val ColumnHeadersRow: @Composable GridScope.GridRowScope.() -> Unit = {
        emptyCell(0)
        emptyCell(1)
        headerCell(2, "Power", TextAlign.End)
        headerCell(3, "CPU", TextAlign.End)
        headerCell(4, "Range", TextAlign.End)
        headerCell(5, "Effect", TextAlign.End)
    }

}

/**
 * Both the cell and the Text fill the column, or TextAlign.End has no spare width to push the
 * label right against its column.
 */
@Composable
private fun GridScope.GridRowScope.headerCell(
    index: Int, text: String, alignment: TextAlign
) =
    cell(index, modifier = Modifier.fillMaxWidth()) {
        // Kept to one line: a label wider than its column draws past the edge instead of wrapping
        // or being cut.
        Text(
            text = text,
            modifier = Modifier.fillMaxWidth(),
            textAlign = alignment,
            overflow = TextOverflow.Visible,
            maxLines = 1
        )
    }
