/*
 * Renders a gallery grid header cell titled "Net Worth" by calling header.
 */
package compose.widgets

import androidx.compose.runtime.Composable

internal val WidgetsGalleryHeaderNetWorth: @Composable GridScope.GridCellScope.() -> Unit = {
    header("Net Worth")
}
