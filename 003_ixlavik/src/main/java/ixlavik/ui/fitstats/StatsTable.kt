/*
 * Lays out fit statistics as a grid. StatsTable splits the stats into rows of columnCount cells,
 * and StatContent draws each one. A cell is wrapped in a tooltip only when its stat has
 * descriptions.
 */
package ixlavik.ui.fitstats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fiteditor.ValueWithDescription
import ixlavik.ui.fiteditor.ValueWithDescriptionTable

/**
 * A statistic of a fit: its [title], the [mainText] giving its value, and [descriptions] of the
 * values it is made of, shown in a tooltip.
 */
class Stat(
    val title: String,
    val mainText: String,
    val descriptions: List<ValueWithDescription> = emptyList(),
)

/**
 * Lays out [stats] in rows of [columnCount] columns of equal width.
 */
@Composable
fun StatsTable(columnCount: Int, vararg stats: Stat) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.small),
    ) {
        // chunked needs a positive columnCount and throws otherwise; for example, five stats in
        // three columns give a row of three and a row of two.
        for (rowStats in stats.asList().chunked(columnCount)) {
            Row(Modifier.fillMaxWidth()) {
                for (stat in rowStats) {
                    StatContent(stat, Modifier.weight(1f))
                }
                // Pads a short last row with weighted spacers so its cells keep the width of those
                // above; the row of two in the five-in-three example gets one spacer.
                repeat(columnCount - rowStats.size) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * The title of [stat] over its main text; the descriptions show in a tooltip over both.
 */
@Composable
private fun StatContent(stat: Stat, modifier: Modifier) {
    val content = @Composable {
        Column {
            Text(stat.title, style = IxlavikTheme.textStyles.caption, maxLines = 1)
            Text(stat.mainText, style = IxlavikTheme.textStyles.statValue)
        }
    }
    // Without descriptions the content sits in a plain Column, which still carries the weight
    // modifier so the cell keeps its share of the row.
    if (stat.descriptions.isEmpty()) {
        Column(modifier) { content() }
    } else {
        IxlavikTheme.Tooltip(
            tooltipContent = { ValueWithDescriptionTable(stat.descriptions) },
            modifier = modifier,
            content = content,
        )
    }
}
