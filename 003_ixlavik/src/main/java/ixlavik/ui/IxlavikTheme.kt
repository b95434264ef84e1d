/*
 * Gathers the program's shared look in one object: fixed colours, text styles, sizes and spacing
 * values, plus the material colour scheme built from those colours. The IxlavikTheme composable
 * applies that scheme through MaterialTheme, so MaterialTheme.colors inside it reads these values.
 * The top-level Tooltip wraps TooltipArea with a raised surface, a half-second delay and a
 * placement below the pointer. The object's Tooltip only forwards to it, so screens can call it
 * through the theme.
 */
package ixlavik.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.icons.Icons as MaterialIcons
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The colors, text styles, sizes and icons the program's screens share.
 */
object IxlavikTheme {

    /**
     * The style of the material icons the program shows.
     */
    val iconStyle = MaterialIcons.Outlined

    /**
     * These properties expose the nested objects as values, so call sites write
     * IxlavikTheme.colors, textStyles, sizes or spacing.
     */
    val colors = Colors

    val textStyles = TextStyles

    val sizes = Sizes

    val spacing = Spacing

    object Colors {

        /**
         * Must be declared before material, whose error colour reads base while the object
         * initialises; after it, base would still be null at that point.
         */
        private val base = BaseColors(
            secondaryContent = Color(0xFF707070),
            errorContent = Color(0xFFC62828),
        )

        /**
         * The colors of the text and icons on the window's background.
         */
        fun base() = base

        /**
         * The material colors of the program's windows.
         */
        val material = lightColors(
            primary = Color(0xFF3F6E9E),
            secondary = Color(0xFFE0A030),
            error = base.errorContent,
        )
    }

    /**
     * A plain holder of colours, so base() hands out a single shared instance.
     */
    class BaseColors(
        val secondaryContent: Color,
        val errorContent: Color,
    )

    /**
     * fitEditorSectionTitleExtraInfo is a SpanStyle, not a TextStyle, because it styles a span
     * inside an annotated title (the cargo section applies it with withStyle).
     */
    object TextStyles {

        /**
         * The smaller, lighter text beside a section title of the fit editor.
         */
        val fitEditorSectionTitleExtraInfo = SpanStyle(fontSize = 11.sp, color = Color(0xFF707070))

        /**
         * The captions of the fit statistics.
         */
        val caption = TextStyle(fontSize = 12.sp, color = Color(0xFF505050))

        /**
         * The values of the fit statistics, under their captions.
         */
        val statValue = TextStyle(fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }

    /**
     * Fixed widths in dp for fit statistics columns and the fit list.
     */
    object Sizes {

        val fitStatsCaptionColumnWidth = 72.dp

        val fitStatsPercentageViewWidth = 60.dp

        val fitListWidth = 260.dp
    }

    /**
     * Steps of 4, 8 and 12 dp, used for padding and gaps between elements.
     */
    object Spacing {

        val xsmall = 4.dp

        val small = 8.dp

        val medium = 12.dp
    }

    /**
     * Shows [tooltipContent] in a tooltip while the pointer rests over [content].
     */
    @Composable
    fun Tooltip(
        tooltipContent: @Composable () -> Unit,
        modifier: Modifier = Modifier,
        content: @Composable () -> Unit
    ) {
        // Fully qualified, because an unqualified Tooltip here would resolve to this member and
        // call itself without end.
        ixlavik.ui.Tooltip(tooltipContent = tooltipContent, modifier = modifier, content = content)
    }
}

/**
 * The program's material theme.
 */
@Composable
fun IxlavikTheme(content: @Composable () -> Unit) {
    MaterialTheme(colors = IxlavikTheme.colors.material, content = content)
}

/**
 * Shows [tooltipContent] on a raised surface below the pointer while the pointer rests over
 * [content].
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Tooltip(
    tooltipContent: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // TooltipArea is an experimental foundation API, hence the opt-in; the tooltip appears after
    // the pointer rests for 500 ms and sits 16 dp below the cursor point.
    TooltipArea(
        tooltip = {
            Surface(elevation = 4.dp, shape = MaterialTheme.shapes.small) {
                Box(Modifier.padding(horizontal = IxlavikTheme.spacing.small, vertical = IxlavikTheme.spacing.xsmall)) {
                    tooltipContent()
                }
            }
        },
        modifier = modifier,
        delayMillis = 500,
        tooltipPlacement = TooltipPlacement.CursorPoint(offset = DpOffset(0.dp, 16.dp)),
        content = content,
    )
}
