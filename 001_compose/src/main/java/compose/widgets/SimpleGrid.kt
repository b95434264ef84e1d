package compose.widgets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.MaterialTheme
import androidx.compose.material.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A minimal grid composable that ensures columns align from one row to the next.  At the present
 * time it lacks features you might expect such as space between columns.  The [SimpleGrid] widget
 * will not scroll.
 */
@Composable
fun SimpleGrid(
    columnWidths: List<Dp>,
    rowSelectionModel: ListSelectionModel = NoSelectionModel,
    selectedBackgroundColor: Color = MaterialTheme.colors.secondary,
    selectedContentColor: Color = contentColorFor(selectedBackgroundColor),
    modifier: Modifier = Modifier,
    defaultRowModifier: Modifier = Modifier,
    defaultCellModifier: Modifier = Modifier,
    content: @Composable GridScope.() -> Unit
) = Column(
    modifier = modifier,
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
) {
    // The column widths are copied, so later changes to the caller's list do not reach this scope.
    // A new scope is built on every recomposition.
    val scope = GridScope(ArrayList(columnWidths), rowSelectionModel, selectedBackgroundColor, selectedContentColor, defaultRowModifier, defaultCellModifier)
    scope.content()
}

/**
 * Yields the plain number of dp, so [40.dp, 60.dp] gives 100f. An empty list gives 0f.
 */
internal fun Iterable<Dp>.sum(): Float = (reduceOrNull { a, b -> a + b } ?: 0.dp).value
