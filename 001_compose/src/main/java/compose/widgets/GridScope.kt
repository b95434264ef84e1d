/*
 * Renders a grid of rows and cells whose columns have set widths, and lets the user select a row.
 * GridScope.row draws one Row, colors it from the shared ListSelectionModel, selects its index on
 * mouse press, and runs its content with a GridRowScope. Inside that scope, cell sizes a Box
 * across one or more columns and runs its content with a GridCellScope. A column whose width is
 * unspecified shares the row's leftover space.
 */
package compose.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.LocalContentColor
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import compose.input.onMousePress
import compose.utils.markSelected

@Stable
class GridScope(
    private val columnWidths: List<Dp>,
    internal val rowSelectionModel: ListSelectionModel,
    private val selectedBackgroundColor: Color,
    private val selectedContentColor: Color,
    private val defaultRowModifier: Modifier = Modifier,
    private val defaultCellModifier: Modifier = Modifier,
) {

    /**
     * Exposes only BoxScope.align to cell content, so that content cannot reach the rest of the
     * Box scope.
     */
    @Immutable
    class GridCellScope(private val boxScope: BoxScope) {
        fun Modifier.align(alignment: Alignment): Modifier = with(boxScope) {
            this@align.align(alignment)
        }
    }

    inner class GridRowScope(val rowIndex: Int, rowScope: RowScope) : RowScope by rowScope {

        /**
         * Reads the model directly on each access rather than through the derived state that row
         * keeps.
         */
        val isRowSelected: Boolean get() = rowSelectionModel.isIndexSelected(rowIndex)

        @Composable
        fun cell(
            cellIndex: Int,
            colSpan: Int = 1,
            modifier: Modifier = defaultCellModifier,
            content: @Composable GridCellScope.() -> Unit,
        ) {
            // With 4 columns, cellIndex 3 and colSpan 2 give 5 > 4, so this throws
            // IllegalStateException before subList is reached.
            check(cellIndex + colSpan <= columnWidths.size, { "Too many cells in row $rowIndex" })

            val cellColumnWidths = columnWidths.subList(cellIndex, cellIndex + colSpan)
            // With widths [100.dp, Unspecified, 50.dp] and colSpan 3 from index 0, this gives
            // 150.dp and one unknown width, so the cell gets a 150.dp minimum and weight 1.
            val sumKnownWidth = cellColumnWidths.filter(Dp::isSpecified).sum().dp
            val nUnknownWidths = cellColumnWidths.count { !it.isSpecified }

            // Columns without a specified width share the remaining space by weight
            val widthModifier =
                if (nUnknownWidths == 0) {
                    Modifier.width(sumKnownWidth)
                } else {
                    // Weight comes from the delegated RowScope, and it equals the number of
                    // unknown columns, so a cell spanning two of them takes twice the share of a
                    // cell spanning one.
                    Modifier.widthIn(min = sumKnownWidth).weight(nUnknownWidths.toFloat())
                }

            // Because propagateMinConstraints is false, the cell's minimum width and height are
            // not forced on its children. fillMaxHeight, together with the row's IntrinsicSize.Min
            // height, makes every cell as tall as the tallest.
            Box(
                widthModifier.fillMaxHeight().then(modifier),
                contentAlignment = Alignment.TopStart,
                propagateMinConstraints = false
            ) {
                // Keyed on the BoxScope, so the wrapper is rebuilt only when that scope changes.
                remember(this) {
                    GridCellScope(this)
                }.content()
            }
        }

        @Composable
        fun emptyCell(cellIndex: Int, colSpan: Int = 1) {
            // A colSpan of 0 would otherwise reach cell as an empty span.
            require(colSpan >= 1) { "colSpan can't be less than 1; given $colSpan" }
            cell(cellIndex, colSpan) {}
        }
    }


    @Composable
    fun row(rowIndex: Int, modifier: Modifier = defaultRowModifier, content: @Composable GridRowScope.() -> Unit) {
        // derivedStateOf lets readers react only when the Boolean flips.
        val isSelected = remember(rowSelectionModel, rowIndex) {
            derivedStateOf { rowSelectionModel.isIndexSelected(rowIndex) }
        }

        val backgroundColor = if (isSelected.value) selectedBackgroundColor else Color.Unspecified
        // Unselected rows keep the content color they inherit.
        val contentColor = if (isSelected.value) selectedContentColor else LocalContentColor.current
        CompositionLocalProvider(LocalContentColor provides contentColor) {
            Row(
                modifier = Modifier.background(backgroundColor).height(IntrinsicSize.Min)
                    .onMousePress(remember(this@GridScope, rowIndex) { { rowSelectionModel.selectIndex(rowIndex) } })
                    .markSelected(remember(isSelected) { { isSelected.value } })
                    .then(modifier),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                remember(this@GridScope, rowIndex, this) {
                    GridRowScope(rowIndex, this)
                }.content()
            }
        }
    }
}

/**
 * A column header: the text in bold on one line.
 */
@Composable
internal fun GridScope.GridCellScope.header(text: String) {
    // A maxLines value of 1 keeps long header text from wrapping and growing the row's height.
    Text(text = text, fontWeight = FontWeight.Bold, maxLines = 1)
}
