/*
 * Pairs the text of a cell with an optional tooltip, and shows tooltips either as plain text or as
 * a table that lines up values with their descriptions.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import ixlavik.ui.IxlavikTheme

/**
 * The text a cell shows, and the content of the tooltip shown over it, if any.
 */
class TextAndTooltip(
    val text: String,
    val tooltip: (@Composable () -> Unit)? = null,
)

/**
 * A value and the words that say what it is, e.g. "1,250 m" and "optimal range".
 */
data class ValueWithDescription(
    val value: String,
    val description: String,
)

/**
 * Shows [text] in a tooltip while the pointer rests over [content].
 */
@Composable
fun TextTooltip(
    text: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    IxlavikTheme.Tooltip(
        tooltipContent = { Text(text) },
        modifier = modifier,
        content = content,
    )
}

/**
 * Lists [items] in two columns: the values, aligned to the right, and beside each its description.
 */
@Composable
fun ValueWithDescriptionTable(items: List<ValueWithDescription>) {
    // Uses two columns rather than a row per item, so values align right and descriptions align
    // left. Each pair lines up only because both loops walk items in the same order and every text
    // is kept to one line.
    Row(horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small)) {
        Column(horizontalAlignment = Alignment.End) {
            for (item in items) {
                Text(item.value, maxLines = 1)
            }
        }
        Column {
            for (item in items) {
                Text(item.description, maxLines = 1)
            }
        }
    }
}
