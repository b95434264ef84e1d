/*
 * Fills a grid cell with a Spacer that gets only the empty Modifier, adding no visible content.
 */
package compose.widgets

import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal val SimpleGridCellSpacer: @Composable GridScope.GridCellScope.() -> Unit = {
    Spacer(Modifier)
}
