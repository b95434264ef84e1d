/*
 * Draws a horizontal percentage bar. An outer box of fixed height is painted in the unfilled
 * color. An inner box, anchored at the left edge, covers the clamped fraction in the filled color.
 * The formatted percentage is centered on top.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * A bar filled with [filledColor] over the fraction [percentage] (0 to 1) of its width, the rest
 * in [unfilledColor], with the percentage written on it with [valueDigits] decimal digits; for
 * example 0.4567 with one digit shows "45.7%". Fractions outside 0 to 1 fill the bar to its edge
 * but are written as they are.
 */
@Composable
fun PercentageView(
    percentage: Float,
    valueDigits: Int,
    filledColor: Color,
    unfilledColor: Color,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.height(18.dp).background(unfilledColor),
        contentAlignment = Alignment.Center,
    ) {
        // The fill is aligned to the start, so the filled part grows from the left; it comes
        // before the Text, so the text is drawn over it.
        Box(
            Modifier
                .align(Alignment.CenterStart)
                .fillMaxHeight()
                .fillMaxWidth(percentage.coerceIn(0f, 1f))
                .background(filledColor)
        )
        // The format string is built from valueDigits, so with 2 digits it becomes "%.2f%%" and
        // 0.5 prints as "50.00%"; the doubled percent sign prints one literal %.
        Text(
            text = "%.${valueDigits}f%%".format(percentage * 100),
            fontSize = 11.sp,
            color = Color(0xDD000000),
        )
    }
}
