/*
 * Shows how much CPU and power a fit uses, as a two-row grid in which each row holds a caption, a
 * percentage bar with a tooltip, and the amount left. ResourceRow collects the resource's used and
 * total values as state, derives the used fraction, and passes one formatter lambda to both the
 * tooltip and the remaining-amount text. CpuRow and PowerRow only choose the resource, the bar
 * colors and the unit.
 */
package ixlavik.ui.fitstats

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import compose.widgets.GridScope
import compose.widgets.SimpleGrid
import ixlavik.fitting.Fit
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fiteditor.TextTooltip
import ixlavik.ui.fiteditor.fittingValueText
import ixlavik.ui.widgets.PercentageView
import ixlavik.utils.AttractAttentionOnValueChange
import ixlavik.utils.collectAsState

@Composable
fun FittingResourceStats(fit: Fit) {
    SimpleGrid(
        columnWidths = listOf(
            IxlavikTheme.sizes.fitStatsCaptionColumnWidth,
            IxlavikTheme.sizes.fitStatsPercentageViewWidth,
            Dp.Unspecified),
        defaultRowModifier = Modifier.padding(bottom = 6.dp),
        modifier = Modifier.padding(end = IxlavikTheme.spacing.xsmall).fillMaxWidth()
    ) {
        row(0) {
            CpuRow(fit)
        }
        // The last row asks for zero bottom padding instead of the 6.dp given by the default row
        // modifier.
        row(1, modifier = Modifier.padding(bottom = 0.dp)) {
            PowerRow(fit)
        }
    }
}

@Composable
private fun GridScope.GridRowScope.ResourceRow(
    resourceName: String, resource: Fit.Resource<Double>, filledColor: Color, unfilledColor: Color,
    valueToString: (Double, Boolean)->String) {
    // Both collections share one scope that is remembered across recompositions.
    val coroutineScope = rememberCoroutineScope()
    val used by resource.used.collectAsState(coroutineScope)
    val total by resource.total.collectAsState(coroutineScope)
    // A zero total would divide by zero, so the fraction is 0.0 instead. Otherwise 300 used of 400
    // gives 0.75, and an over-fitted 450 of 400 gives 1.125.
    val usedFraction = if (total == 0.0) 0.0 else used / total
    cell(0, modifier = Modifier.padding(end = IxlavikTheme.spacing.xsmall)) {
        Text(
            resourceName,
            style = IxlavikTheme.textStyles.caption,
            modifier = Modifier.align(Alignment.CenterEnd))
    }
    cell(1) {
        ResourcePercentageView(
            usedFraction.toFloat(),
            "${valueToString(used, false)} of ${valueToString(total, true)} used",
            filledColor, unfilledColor, modifier = Modifier.fillMaxWidth())
    }
    cell(2) {
        // This goes negative when the fit uses more than the ship provides, for example 400 - 450
        // = -50, which remainingValueText shows in the error color.
        val remainingValue = total - used
        AttractAttentionOnValueChange(remainingValue, modifier = Modifier.align(Alignment.CenterStart)) {
            remainingValueText(valueToString, remainingValue)
        }
    }
}

@Composable
private fun ResourcePercentageView(
    value: Float, tooltip: String, filledColor: Color, unfilledColor: Color,
    modifier: Modifier = Modifier) {
    TextTooltip(tooltip, modifier = modifier) {
        PercentageView(value, valueDigits = 1,
            filledColor = filledColor, unfilledColor = unfilledColor, modifier = modifier)
    }
}

/**
 * The row of the fit's CPU: how much its modules need of what the ship outputs.
 */
@Composable
fun GridScope.GridRowScope.CpuRow(fit: Fit) {
    // The unfilled part of the bar is the same color at 30% alpha. The formatter adds "tf" only
    // when the caller asks for units.
    ResourceRow("CPU", fit.fitting.cpu, CpuFilledColor, CpuFilledColor.copy(alpha = 0.3f)) { value, withUnits ->
        resourceValueText(value, if (withUnits) "tf" else null)
    }
}

/**
 * The row of the fit's power grid: how much its modules need of what the ship outputs.
 */
@Composable
fun GridScope.GridRowScope.PowerRow(fit: Fit) {
    ResourceRow("Power", fit.fitting.power, PowerFilledColor, PowerFilledColor.copy(alpha = 0.3f)) { value, withUnits ->
        resourceValueText(value, if (withUnits) "MW" else null)
    }
}

private val CpuFilledColor = Color(0xFF3A8FB7)

private val PowerFilledColor = Color(0xFFC9423A)

/**
 * The value with one decimal place when it is not whole, followed by [unit] if given.
 */
private fun resourceValueText(value: Double, unit: String?): String {
    val text = fittingValueText(value)
    // With no unit the number is returned alone; otherwise the unit follows it after a space.
    return if (unit == null) text else "$text $unit"
}

/**
 * The amount of a resource left, [value], as [valueToString] writes it with its units; in the
 * error color when more is used than there is.
 */
@Composable
fun remainingValueText(valueToString: (Double, Boolean) -> String, value: Double) {
    Text(
        text = "${valueToString(value, true)} left",
        color = if (value < 0) IxlavikTheme.colors.base().errorContent else Color.Unspecified,
        maxLines = 1,
    )
}
